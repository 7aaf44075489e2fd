/*
 * Runs every menu-style screen of the game: the splash sequence, main and options menus, help and
 * ending pages, name entry, stage select with its mountain map, stats and unlock lists, message
 * boxes, yes/no dialogs and the online score screens. All state is static and shared, and
 * GameLoop.state picks the screen. enterScreen(id) sets up that screen's fields once. Then, each
 * frame, update() runs timers and screen changes, handleInput() takes keys and paint(Graphics)
 * draws. Painting also moves several animations forward (panel easing, map marker, box slides,
 * background colour), so some state changes only while paint runs. Screens build up by
 * screenTicks, and input waits until all of an area's layout shapes are shown.
 */
import com.nokia.mid.ui.DeviceControl;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    /**
     * True while all nine name-entry letters are blank. update() sets it while the name is being
     * edited, handleInput() then refuses to accept the name, and enterScreen(14) hides the left
     * icon.
     */
    private static boolean allLettersBlank = false;
    private static Random random = new Random();
    /**
     * Set during painting while the stage-select panel or the detail slide is still easing.
     * handleInput() ignores every key while it is true.
     */
    private static boolean isMoving;
    /**
     * When true, starting a career skips name entry, the default name choice is kept on screen 14,
     * and confirming the name returns to the main menu instead of opening the first message box.
     * enableCheat() clears it.
     */
    static boolean isTrial;
    /**
     * Stays -1 until an item is picked on screen 1 or 15. When the splash ends, -1 sends a first
     * start to screen 1. On screen 19 the rank line is drawn 3 pixels higher when this value is
     * not 0.
     */
    static int selectedTrack = -1;
    /**
     * Online score session used by screens 27 to 32. It is replaced on entering 27 or 30, and it
     * is closed, set to null and followed by a garbage collection when screens 31 or 32 finish.
     */
    private static ScoreForm scoreBoard;
    /**
     * String indices for the two lines shown on screens 31 and 32. They are set just before the
     * list and submit screens switch to those states.
     */
    private static int failTitleIndex;
    private static int failDetailIndex;

    //----- Splash state -----
    private static long lastSwitchTime;
    private static long currentTime;
    /**
     * Index of the splash picture being shown. It runs two past the last picture: at splashCount
     * only black is drawn for one more two-second step, and once it is above splashCount update()
     * leaves the splash.
     */
    private static int splashIndex = 0;
    private static int splashHalfWidth;
    private static int splashHalfHeight;
    /**
     * Image cache slots of the splash pictures, paired by index with splashColors, the colour
     * filled behind each picture.
     */
    private static int[] splashImageIds = {0, 1, 3};
    private static int[] splashColors = {0xFFFFFF, 0x000000, 0x5078AD};
    /**
     * Number of splash pictures, taken from the colour table so that the two tables stay the same
     * length.
     */
    private static byte splashCount = (byte) splashColors.length;

    //----- Menu layout per screen -----
    private static short[][][] screenSprites = {null, {{1}, {2}, {3}, {4}, {5}}, {{47}, {46}},
            {{169}, {134}, {135}, {136}, {137}, {138}, {139}, {140}}, {{132}, {133}, {168}}, null, null, null,
            {{180}, {128}, {181}, {182}, {178}}, {{47, 46}, {44, 45}, {143}}, null, null, null, null, null,
            {{1}, {2}, {3}, {4}, {5}}, null, null, null, null, null, null, null, null, null, {{210}, {211}}, null};
    /**
     * Target screen for each menu item, indexed like screenSprites by screen id and item.
     * handleInput() switches to the chosen item's entry. A -1 marks an item that does not change
     * screen, such as the options toggles.
     */
    private static short[][] screenSpriteIds = {null, {2, 2, 2, 2, 2}, {3, 3, 3, 3}, {4, 8, 14, 9, 10, 11, 12, 13},
            {5, 6, 7}, null, null, null, {16, 19, 17, 18, 25}, {-1, -1, -1, -1}, null, null, null, null, null,
            {2, 2, 2, 2, 2}, null, null, null, null, null, null, null, null, null, {26, 29}, null, null, null, null,
            null};
    /**
     * Screen reached by key 6 from each screen id. handleInput() checks it before any
     * screen-specific input, and -1 leaves key 6 to the screen itself. For example, screens 16 to
     * 19 go back to 8 and screen 15 goes back to 9.
     */
    private static short[] screenAdvance = {-1, -1, -1, -1, 3, -1, -1, -1, 3, 3, 3, 3, 3, 3, -1, 9, 8, 8, 8, 8, 3,
            -1, -1, -1, -1, 3, 25, 25, 25, 25, 25, 25, -1};
    /**
     * String index of the title that drawStageShapes() draws at the top of each screen id from 0
     * to 32, or -1 for no title.
     */
    private static short[] screenLabelKeys = {-1, -1, 177, -1, 169, 132, 133, 168, 180, 136, 137, 138, 139, 140, 188,
            166, 180, 165, 182, 128, 132, 226, 225, -1, -1, 178, 178, 178, 178, 178, 178, 178, 178};
    /**
     * Sprite frame lists of the current menu items, built by buildMenu(). They are shared by
     * reference with screenSprites except on the menus that buildMenu filters.
     */
    private static short[][] menuItemFrames;
    /**
     * Target screen per current menu item, kept parallel to menuItemFrames so that
     * SpriteMenu.selectedIndex indexes both.
     */
    private static short[] menuItemIds;
    /**
     * Item count of the filtered menus built for the main menu and the options menu. On the
     * options menu it also marks the last item, which leaves the menu.
     */
    private static byte menuItemCount;
    /**
     * Anchor point {x, y} of each screen's menu, passed to SpriteMenu.setup() and also used for
     * the name-entry rows.
     */
    private static short[][] menuPositions;
    /**
     * Height of one font-0 line plus one font-1 line, used throughout the layout as the title
     * strip height.
     */
    private static int rowSpan;
    private static int titleY;
    private static int leftMargin;
    private static int contentWidth;
    /**
     * Frames since the current screen was entered. enterScreen() resets it for ids below 99 and
     * update() counts it up at its end. Shapes, decor, titles and menus appear step by step
     * against this count.
     */
    private static int screenTicks;
    /**
     * Number of layout shapes in the current area, which is the row count of its stageShapes entry
     * divided by three, or 0 when the area has none. Menus, decor and input wait until screenTicks
     * passes it.
     */
    private static int segmentCount;
    /**
     * Index into stageShapes of the layout drawn behind the current screen, looked up from
     * AREA_ID_PER_SCREEN.
     */
    private static int stageArea;
    /**
     * Maps each screen id to the stageShapes entry drawn behind it, so several screens share one
     * layout.
     */
    private static byte[] AREA_ID_PER_SCREEN;
    /**
     * Layout shapes per area, as consecutive triples of rows: a header of type, colour and shadow
     * flag, then x values, then y values.
     */
    private static int[][][] stageShapes;

    //----- Help pages -----
    private static int pageIndex;
    /**
     * Wrapped line count of the current help page, returned by Draw.wrapText().
     */
    private static int pageTextLines;
    /**
     * Top y of the help page paragraph. Despite the name it is passed as the vertical position
     * when drawing.
     */
    private static int pageTextX;
    /**
     * Line pitch of the help page. It starts at one font-1 line plus 1 and shrinks until the page
     * fits above the bottom strip.
     */
    private static int pageTextScale;
    private static short[][] pageTexts;
    /**
     * Current ending page, an index into endingTexts.
     */
    private static int endingIndex;
    private static int endingLines;
    /**
     * Top y of the ending paragraph, centred in the content band below leftMargin.
     */
    private static int endingY;
    private static short[][] endingTexts;

    //----- Footer ticker -----
    static final int footerHeight;
    /**
     * Pixels the footer text has scrolled left. It wraps by footerTextWidth and is reset by
     * setFooterText().
     */
    private static int scrollOffset;
    private static String footerText;
    /**
     * Pixel width of footerText in font 1. Widths of 200 or more make drawFooter() scroll the text
     * instead of centring it.
     */
    private static int footerTextWidth;

    //----- Stage select -----
    private static int stageState;
    /**
     * Stage shown in stage select and first index into stageSlotPoints. A track id is
     * selectedStage * 2 + selectedSide.
     */
    static int selectedStage;
    /**
     * Side of the chosen stage, 0 or 1, picked with keys 2 and 3 on the map.
     */
    static int selectedSide;
    /**
     * Path point under the map marker. Keys 0 and 1 move it, and it never reaches the last point
     * of the path.
     */
    private static int selectedPointIndex;
    /**
     * Scroll argument passed when drawing the stage-select header. paint adds 2 each frame and
     * every stageState change resets it to 0.
     */
    private static int scrollPhase;
    private static short doubleUnit;
    /**
     * Font-1 line height, used as the basic vertical step of the stage-select layout.
     */
    private static short unit;
    /**
     * One and a half font-1 lines.
     */
    private static short unitAndHalf;
    /**
     * Three font-1 lines.
     */
    static final short tripleUnit;
    private static short menuBaseY;
    private static short bottomRowY;
    /**
     * Resting y of the stage name for each stageState. In state 0 the name sits at 240, and the
     * map states pull it up to 106.
     */
    private static short[] panelTargets;
    /**
     * Current y of the stage name. paint eases it toward panelTargets[stageState].
     */
    private static int panelX;
    /**
     * Horizontal position of the track stats panel. 240 is off the right edge, 0 is on screen and
     * -240 is off the left edge.
     */
    private static int slideX;
    /**
     * Position that slideX eases toward during painting.
     */
    private static int slideTargetX;
    /**
     * When set before entering screens 5 to 7, stage select opens directly on the map with side 1
     * chosen. enterScreen() clears it.
     */
    static boolean justEntered;
    private static int menuCenterX;
    private static int menuOffsetX;
    private static int titleX;
    private static int titleTargetX;
    /**
     * Current x of the stage picture (sprite 22 plus the stage). It eases toward subtitleTargetX:
     * 120 on the selection panel, and menuOffsetX on the map.
     */
    private static int subtitleX;
    private static int subtitleTargetX;
    /**
     * Cursor of the start confirmation. True points at the option drawn at x 160, which starts the
     * race when confirmed. False points at x 80, which goes back to the map.
     */
    private static boolean flipPending;
    /**
     * Offset of the side name below the stage name. It eases toward panelGhostOffset on the
     * selection panel and toward ghostActiveX on the map.
     */
    private static int ghostX;
    private static int panelGhostOffset;
    private static int ghostActiveX;
    private static int ghostTargetX;
    /**
     * Top y of the 123-pixel map panel, centred between the stage-select rows and the footer.
     */
    static final int panelTopY;
    /**
     * Vertical middle of the map panel (panelTopY + 61), where the start confirmation strip is
     * drawn.
     */
    private static short footerY;
    /**
     * Map path points per stage and side as {x, y}, relative to the map panel's top-left corner.
     * Point 0 carries the start marker, the middle points carry mission markers, and the last
     * point only ends the path.
     */
    private static int[][][][] stageSlotPoints;
    /**
     * Marker position, eased toward targetMarkerX and targetMarkerY during painting.
     */
    private static int markerX;
    private static int markerY;
    private static int targetMarkerX;
    private static int targetMarkerY;
    /**
     * Horizontal position of the map panel. It eases toward panelOffsetTarget, which is 0 on
     * screen and -240 when leaving the map.
     */
    private static int panelOffset;
    private static int panelOffsetTarget;
    /**
     * Line count of the stage-select prompt banner. bannerWidth is that count times one font-1
     * line.
     */
    private static int bannerLength;
    private static int bannerWidth;

    //----- Name entry -----
    static int nameIndex;
    /**
     * Colour variant of the chosen character. 0 uses the plain image, and higher values load a
     * recoloured copy.
     */
    static int nameSlotIndex;
    /**
     * Number of selectable colour variants. At 1 only the plain image can be chosen. enableCheat()
     * raises it to defaultSlotCount.
     */
    static int slotCount = 1;
    /**
     * Name-entry row under the cursor: 0 is the name, 1 is the colour variant and 2 is the confirm
     * line. It wraps over three rows.
     */
    private static int menuCursor;
    static int defaultSlotCount;
    /**
     * True while the nine-letter name editor is open on screen 14.
     */
    private static boolean editingName;
    private static int nameRowOffset;
    /**
     * Letter position 0 to 8 being edited. It wraps at both ends.
     */
    private static int nameCursor;
    /**
     * Signed count of consecutive ticks that key 0 (positive) or key 1 (negative) was reported
     * while editing a letter. It drives single steps and auto-repeat.
     */
    private static int keyRepeat;
    /**
     * Default names, padded to nine characters so that the editor can decode them letter by
     * letter.
     */
    private static String[] playerNames;
    static String playerName;
    /**
     * Letters available in the name editor: index 0 is a space, 1 to 26 are A to Z, then '?', '!'
     * and '-'.
     */
    private static char[] nameAlphabet;
    /**
     * Current name as nine indices into nameAlphabet.
     */
    private static int[] nameLetters;
    /**
     * Screen that the loading state 99 switches to once its image loads finish.
     */
    static int exitScreen;
    private static int transitionTimer;

    //----- Info list -----
    private static String[] menuLabels;
    /**
     * Value column of the info list, parallel to menuLabels. Both arrays hold 15 rows and are
     * reused by every list screen.
     */
    private static String[] menuValues;
    /**
     * Rows filled so far by addInfoRow(). initInfoList() resets it.
     */
    private static int menuCount;
    /**
     * Rows shown at once, never more than 3.
     */
    private static int visibleRows;
    private static int menuTop;
    private static int menuLeft;
    private static int menuValueOffset;
    private static int menuHeight;
    /**
     * Index of the top visible row. The list scrolls by moving this value.
     */
    private static int menuSelected;
    private static int labelSlot;
    private static int valueSlot;
    private static int rowHeight;
    /**
     * Three flags shown on screen 18. Entry 0 is set when screen 22 opens, and it stops stage
     * select from rebuilding its prompt text.
     */
    static boolean[] seenPrompts;
    static int totalAttempts;
    static int totalPoints;
    static int playTicks;

    //----- Unlock box -----
    private static int boxImageWidth;
    /**
     * Smallest box height: half of the frames[32][6] value.
     */
    private static int boxMinWidth;
    /**
     * Wrap width of box text: 233 minus boxImageWidth, leaving room for the portrait on the right.
     */
    private static int boxFont;
    private static int currentBoxIndex;
    /**
     * Wrapped line count of the box page last measured.
     */
    private static int boxLines;
    /**
     * Top y of the message box. boxY is its vertical centre.
     */
    private static int boxX;
    private static int boxY;
    /**
     * Full box height. It shrinks toward 0 when the box leaves, and update() leaves the box screen
     * once it reaches 0.
     */
    private static int boxHeight;
    /**
     * Top y of the current page's text, centred inside the box.
     */
    private static int boxTextY;
    private static int boxPadY;
    /**
     * Height of the tallest page's text block, which is the height the box is sized for.
     */
    private static int boxTextWidth;
    /**
     * Part of the box height not yet revealed while the box grows in.
     */
    private static int boxSlideOffset;
    private static int boxPage;
    /**
     * Horizontal offset of the portrait and text. It halves toward 0 while the box is shown and
     * doubles toward 240 when the box leaves.
     */
    private static int boxRevealX;
    /**
     * True while the box is growing in. The page text is hidden during this phase.
     */
    private static boolean boxClosing;
    /**
     * True once the last page was confirmed. The box then slides out and shrinks.
     */
    private static boolean boxOpening;
    /**
     * Text pages of each message box, one list of string ids per page.
     */
    private static short[][][] boxFrames;
    /**
     * Portrait for each page of each box. The value is added to 32 for the sprite and to 218 for
     * the title string.
     */
    private static short[][] boxAnimIds;

    //----- Cheat -----
    private static int[] cheatCode;
    /**
     * Number of correct cheat presses entered so far on the help screen.
     */
    private static int cheatProgress;
    /**
     * Enables cheat entry on the help screen.
     */
    private static boolean cheatDebug;
    /**
     * Set by enableCheat(). It replaces the help page with a notice and lets key 7 skip stages in
     * career select.
     */
    static boolean cheatEnabled;

    /**
     * One-entry string-id list used to wrap and draw a single string, for dialogs and the
     * stage-select prompt.
     */
    private static short[] textBuffer;
    /**
     * Wrap data shared by the help, ending, box and dialog paragraphs. Screens clear it before use
     * because it persists between screens.
     */
    private static byte[] textMap;
    /**
     * Set after the first intro box. Once set, starting a career from the main menu skips name
     * entry.
     */
    private static boolean showMenuHint;
    private static boolean suppressInput;

    //----- Background colour cycle -----
    private static int pulseTimer;
    /**
     * Index of the palette stop the background is fading toward.
     */
    private static int paletteIndex;
    /**
     * Nine background colours as {r, g, b}. The background fades through them in order and then
     * wraps.
     */
    private static short[][] paletteStops;
    /**
     * Current background colour. updateBackgroundColor() interpolates it, and the overlay colour
     * is derived from it.
     */
    private static short bgR;
    static short bgG;
    static short bgB;
    /**
     * Colour at the start of the current fade.
     */
    private static short fromR;
    private static short fromG;
    private static short fromB;
    /**
     * Colour at the end of the current fade.
     */
    private static short toR;
    private static short toG;
    private static short toB;
    /**
     * Frames since a background particle was last spawned.
     */
    private static int particleTimer;
    /**
     * Frames between particle spawns.
     */
    private static byte particleInterval;
    /**
     * Eight falling background sprites as {x, y}. An x of 0 marks a free slot.
     */
    private static int[][] particles;
    /**
     * Frame counter that drives the wobble of the decor sprites.
     */
    private static int animFrame;
    /**
     * Index into stageDecor for the current screen, looked up from STAGE_FRAME_PER_SCREEN.
     */
    private static int stageFrame;
    private static byte[] STAGE_FRAME_PER_SCREEN;
    private static short[][][] stageDecor;
    /**
     * Small offsets added to the decor x values so that the sprites wobble.
     */
    private static byte[] sinTableX;
    private static byte[] sinTableY;
    /**
     * Number of horizontal bands in the background gradient.
     */
    private static int bandCount;
    private static int bandStep;
    /**
     * Last translucent colour built by applyOverlayColor().
     */
    private static int overlayColor;

    //----- Yes/No dialog -----
    private static int dialogX;
    /**
     * Top y of the dialog's two option labels.
     */
    private static int dialogTextY;
    /**
     * Font used for the dialog question text.
     */
    private static int dialogFont;
    /**
     * Font index used for the dialog option labels, always 1 after initDialog().
     */
    private static int dialogRows;
    /**
     * Height of the dialog band in pixels.
     */
    private static int dialogWidth;
    /**
     * Set when the dialog is confirmed. The owning screen then reads dialogChoice.
     */
    static boolean dialogReady;
    private static boolean dialogFlipped;
    /**
     * True when the option drawn at x 180 is chosen. Confirming with true takes the screen's
     * action (quit, open the link, fetch or submit scores).
     */
    static boolean dialogChoice;
    /**
     * Label and value string ids for the unlock list. The first five rows are always shown, and
     * the rest depend on RaceView.levelRank.
     */
    static final int[][] labelKeys;

    //----- Track stats panel -----
    private static int statsHeaderHeight;
    /**
     * Height of the stats panel body: at least three font-1 lines, and tall enough for sprite 49.
     */
    private static int statsBodyHeight;
    private static int statsHeight;
    private static int statsBodyOffset;
    /**
     * Top y of the stats panel, centred in the same 123-pixel band as the map panel.
     */
    private static int statsTop;

    static {
        // Menu anchor {x, y} per screen id. The y values of screens 3 and 14 follow the font
        // heights, and the options menu ignores its y and computes its own.
        menuPositions = new short[][]{null, {72, 53}, {100, 180}, {135, (short) ((Draw.fontHeights[1] >> 1) * 3)},
                {100, 170}, null, null, null, {127, 128}, {100, 0}, null, null, null, null,
                {144, (short) (122 + (Draw.fontHeights[0] << 1))}, {72, 53}, null, null, null, null, null, null, null,
                null, null, {80, 180}, null};
        // With font heights of 16 and 14, rowSpan is 30, titleY is 17, leftMargin is 60 and
        // contentWidth is 234.
        rowSpan = Draw.fontHeights[0] + Draw.fontHeights[1];
        titleY = 10 + Draw.fontHeights[1] / 2;
        leftMargin = 10 + rowSpan + 20;
        // Height left for page text between leftMargin and 26 pixels above the 320-pixel bottom
        // edge.
        contentWidth = 320 - leftMargin - 26;
        // Screens with the same value draw the same layout. For example, screens 2, 4, 9 and 23
        // all use area 2.
        AREA_ID_PER_SCREEN = new byte[]{0, 1, 2, 3, 2, 4, 4, 4, 5, 2, 6, 6, 7, 7, 8, 1, 9, 9, 9, 9, 10, 10, 10, 2, 10,
                10, 10, 10, 10, 10, 10, 10, 10};
        // each shape is three rows: {type, colour, shadow}, x values, y values
        stageShapes = new int[][][]{null,
                {{0, 12255232, 1}, {46, 60}, {290, 15}, {2, 0, 1}, {76, 43, 139}, {297, 185, 185}, {2, 0, 1},
                {43, 139, 16}, {185, 185, 92}, {2, 0, 1}, {189, 139, 16}, {92, 185, 92}, {2, 0, 1}, {189, 16, -12},
                {92, 92, -6}, {2, 0, 1}, {189, 235, -12}, {92, 6, -6}},
                {{2, 0, 1}, {98, 163, 235}, {320, 320, 153}, {2, 0, 0}, {98, 235, 129}, {320, 153, 259}, {2, 0, 1},
                {235, 129, 79}, {153, 259, 131}, {2, 0, 1}, {129, 79, 84}, {259, 131, 281}, {2, 0, 1}, {100, 86, 12},
                {96, 313, 176}, {2, 0, 1}, {0, 240, 240}, {10 + rowSpan, 10 + rowSpan, 10 + rowSpan + 10},
                {1, 0, 1}, {0, 240}, {10, rowSpan}, {2, 0, 1}, {0, 0, 240}, {10, 0, 10}},
                {{0, 0, 1}, {-8, 30}, {250, 30}, {2, 0, 1}, {7, 100, 141}, {265, 320, 320}, {2, 0, 0}, {168, 194, 206},
                {320, 300, 320}, {2, 0, 1}, {237, 194, 206}, {300, 300, 320}, {2, 0, 1}, {237, 194, 136},
                {300, 300, 233}, {2, 0, 1}, {24, 194, 136}, {236, 300, 233}, {2, 0, 1}, {24, 216, 136}, {236, 112, 233},
                {2, 0, 1}, {24, 216, 98}, {236, 112, 35}, {2, 0, 1}, {52, 235, 242}, {16, -19, 128}},
                {{2, 0, 1}, {210, 210, 240}, {10, 10 + rowSpan, 10 + rowSpan}, {1, 0, 1}, {30, 180}, {10, rowSpan},
                {2, 0, 1}, {30, 30, 0}, {10, 10 + rowSpan, 10}},
                {{0, 47940, 1}, {24, 48}, {243, 48}, {2, 0, 1}, {48, 120, 120}, {267, 107, 267}, {1, 0, 1}, {120, 120},
                {107, 160}, {2, 0, 1}, {240, 216, 216}, {10, 10, 10 + rowSpan}, {1, 0, 1}, {120, 96}, {10, rowSpan},
                {1, 0, 1}, {0, 120}, {10, rowSpan}, {1, 0, 1}, {0, 60}, {10 + rowSpan, rowSpan >> 1}, {2, 0, 1},
                {60, 72, 60}, {10 + rowSpan, 10 + rowSpan, 10 + rowSpan + (rowSpan >> 1)}},
                {{2, 0, 1}, {0, 0, 240}, {leftMargin - 10, leftMargin, leftMargin}, {1, 0, 1}, {0, 240},
                {leftMargin, contentWidth}, {2, 0, 1}, {0, 0, 240},
                {leftMargin + contentWidth, leftMargin + contentWidth + 10, leftMargin + contentWidth}, {2, 0, 1},
                {0, 15, 0}, {0, 10, 10 + rowSpan - 5}, {2, 0, 1}, {15, 0, 15}, {10, 10 + rowSpan - 5, 10 + rowSpan},
                {1, 0, 1}, {15, 218}, {10, rowSpan}, {2, 0, 1}, {233, 233, 240}, {10, 10 + rowSpan, 15}, {2, 0, 1},
                {233, 240, 240}, {10 + rowSpan, 15, 10 + rowSpan + 5 + 8}},
                {{2, 0, 1}, {0, 15, 0}, {0, 10, 10 + rowSpan - 5}, {2, 0, 1}, {15, 0, 15},
                {10, 10 + rowSpan - 5, 10 + rowSpan}, {1, 0, 1}, {15, 218}, {10, rowSpan}, {2, 0, 1}, {233, 233, 240},
                {10, 10 + rowSpan, 15}, {2, 0, 1}, {233, 240, 240}, {10 + rowSpan, 15, 10 + rowSpan + 5 + 8}},
                {{0, 47940, 1}, {56, 48}, {242, 48}, {2, 0, 1}, {0, 0, 80}, {240, 256, 256}, {2, 0, 0}, {0, 0, 80},
                {240, 320, 320}, {2, 0, 1}, {120, 160, 160}, {280, 280, 320}, {1, 0, 0}, {160, 80}, {280, 40},
                {1, 0, 1}, {120, 120}, {72, 208}, {2, 0, 1}, {120, 80, 120}, {72, 72, 112}, {2, 0, 1}, {210, 210, 240},
                {10, 10 + rowSpan, 10 + rowSpan}, {1, 0, 1}, {30, 180}, {10, rowSpan}, {2, 0, 1}, {30, 30, 0},
                {10, 10 + rowSpan, 10}},
                {{1, 0, 1}, {0, 40}, {106, 112}, {2, 0, 1}, {0, 40, 40}, {218, 282, 218}, {1, 0, 1}, {40, 80},
                {106, 176}, {2, 0, 1}, {40, 80, 80}, {106, 106, 90}, {1, 0, 1}, {80, 160}, {90, 192}, {2, 0, 1},
                {80, 240, 240}, {282, 290, 282}, {2, 0, 1}, {0, 15, 0}, {0, 10, 10 + rowSpan - 5}, {2, 0, 1},
                {15, 0, 15}, {10, 10 + rowSpan - 5, 10 + rowSpan}, {1, 0, 1}, {15, 218}, {10, rowSpan}, {2, 0, 1},
                {233, 233, 240}, {10, 10 + rowSpan, 15}, {2, 0, 1}, {233, 240, 240},
                {10 + rowSpan, 15, 10 + rowSpan + 5 + 8}},
                {{2, 0, 1}, {210, 210, 240}, {10, 10 + rowSpan, 10 + rowSpan}, {1, 0, 1}, {30, 180}, {10, rowSpan},
                {2, 0, 1}, {30, 30, 0}, {10, 10 + rowSpan, 10}}};
        // Help pages as string-id lists, wrapped to width 226 in font 1. There are 19 pages, which
        // the page counter shows.
        pageTexts = new short[][]{{278, 277, 279}, {278, 277, 280}, {278, 277, 281}, {278, 277, 282},
                {278, 277, 283}, {278, 277, 284}, {278, 277, 285}, {278, 277, 303}, {278, 277, 302}, {286, 277, 287},
                {286, 277, 288}, {289, 277, 290}, {304, 277, 305}, {304, 277, 306}, {304, 277, 307}, {291, 277, 292},
                {291, 277, 293}, {294, 277, 295, 296}, {297, 277, 298, 299, 300, 301}};
        // Ending pages, wrapped and drawn like the help pages.
        endingTexts = new short[][]{{21, 34}, {237, 22, 0, 238, 23}, {22, 24, 0, 23, 25}, {309, 310, 311, 312},
                {313, 314, 315, 316, 317, 316}, {318, 319, 320, 316}, {247, 0, 239, 26}, {247, 0, 246, 35, 0, 245, 36},
                {247, 0, 244, 37, 38, 39}, {248, 0, 240, 27}, {248, 0, 241, 28, 29}, {248, 0, 242, 30, 243, 31},
                {248, 0, 244, 32}};
        // The footer strip is one font-1 line tall.
        footerHeight = Draw.fontHeights[1];
        // With a font-1 height of 14, doubleUnit is 28, unit is 14, unitAndHalf is 21 and
        // tripleUnit is 42.
        unit = (short) ((doubleUnit = (short) (Draw.fontHeights[1] << 1)) / 2);
        unitAndHalf = (short) (Draw.fontHeights[1] * 3 / 2);
        tripleUnit = (short) (Draw.fontHeights[1] * 3);
        // menuBaseY sits two units below the title strip, and bottomRowY one unit lower. With
        // rowSpan 30 and unit 14 these are 68 and 82.
        bottomRowY = (short) ((menuBaseY = (short) (10 + rowSpan + (unit << 1))) + unit);
        // panelTargets[0] parks the stage name at y 240 on the selection panel. Every map state
        // uses 106.
        panelTargets = new short[]{240, 106, 106, 106, 106};
        // The stage picture rests at 120 on the selection panel and at menuOffsetX, minus
        // frames[22][3], on the map.
        menuCenterX = 120 - Draw.frames[22][3] / 8;
        menuOffsetX = -Draw.frames[22][3];
        // The side name sits half a unit above its map position on the selection panel. With unit
        // 14 that offset is -7, and on the map it is 14.
        panelGhostOffset = unit - unitAndHalf;
        ghostActiveX = unit;
        // With bottomRowY 82, unitAndHalf 21 and footerHeight 14, the free space is 320 - 103 -
        // 123 - 14 = 80. panelTopY is then 103 + 40 = 143 and footerY is 204.
        footerY = (short) ((panelTopY = bottomRowY + unitAndHalf + (320 - (bottomRowY + unitAndHalf) - 123 - footerHeight) / 2)
                + 61);
        // Five stages with two sides each. Sides have four to six points, and the last point of
        // each side has no marker.
        stageSlotPoints = new int[][][][]{
                {{{123, 9}, {96, 30}, {85, 61}, {52, 66}}, {{165, 23}, {163, 51}, {169, 74}, {153, 110}}},
                {{{99, 19}, {90, 33}, {111, 67}, {67, 98}}, {{134, 15}, {128, 32}, {142, 46}, {138, 70}, {145, 92}}},
                {{{36, 31}, {40, 79}, {95, 84}, {101, 96}, {135, 111}},
                {{166, 29}, {161, 52}, {191, 69}, {210, 89}, {147, 111}}},
                {{{77, 18}, {66, 37}, {29, 52}, {17, 89}, {31, 121}},
                {{121, 10}, {132, 49}, {149, 81}, {100, 98}, {50, 109}}},
                {{{124, 25}, {96, 48}, {96, 61}, {85, 80}, {100, 103}, {137, 118}},
                {{174, 11}, {192, 39}, {186, 56}, {205, 85}, {176, 103}, {148, 120}}}};
        // Character choice 0 to 3. It indexes playerNames and picks image 11 plus the index and
        // sprite 28 plus the index.
        nameIndex = 0;
        nameSlotIndex = 0;
        defaultSlotCount = 5;
        // Arrows above and below the edited letter sit one font-0 line from the letter's centre.
        nameRowOffset = Draw.fontHeights[0];
        playerName = (playerNames = new String[]{"J-DAWG   ", "HUNTER   ", "SEBASTIAN", "WIENERBOY"})[0];
        nameAlphabet = new char[30];
        nameLetters = new int[9];
        nameAlphabet[0] = ' ';
        int letterIndex;
        // Fills indices 1 to 26 with 'A' to 'Z' (65 plus the offset). The loop leaves letterIndex
        // at 27 for the three symbols that follow.
        for (letterIndex = 1; letterIndex < 27; letterIndex++) {
            nameAlphabet[letterIndex] = (char) (65 + (letterIndex - 1));
        }
        nameAlphabet[letterIndex++] = '?';
        nameAlphabet[letterIndex++] = '!';
        nameAlphabet[letterIndex] = '-';
        seenPrompts = new boolean[3];
        // Portrait width used to narrow the box text. It is taken from frame data of sprite 32.
        boxImageWidth = Draw.frames[32][5];
        boxMinWidth = Draw.frames[32][6] / 2;
        boxFont = 233 - boxImageWidth;
        boxFrames = new short[][][]{{{250}, {251}, {252}, {253}, {254}, {255}}, {{257}, {258}, {259}, {260}},
                {{262}, {263}, {264}, {265}}, {{267}, {268}, {269}, {270}, {271}, {272}}};
        boxAnimIds = new short[][]{{2, 2, 0, 0, 3, 1}, {3, 1, 2, 0}, {2, 0, 0, 3}, {3, 1, 0, 2, 0, 1}};
        // Twelve presses that cycle keys 0, 1, 2 and 3 three times, entered on the help screen.
        cheatCode = new int[]{0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
        cheatDebug = true;
        cheatEnabled = false;
        textBuffer = new short[1];
        textMap = new byte[15];
        suppressInput = false;
        // Starting above 79 makes the first updateBackgroundColor() call load the first two
        // palette stops at once.
        pulseTimer = 80;
        paletteIndex = 0;
        paletteStops = new short[][]{{0, 80, 150}, {40, 40, 150}, {80, 0, 150}, {150, 0, 80}, {150, 40, 40},
                {150, 80, 0}, {80, 150, 0}, {40, 150, 40}, {0, 150, 80}};
        // With a frames[18][4] value of 32 this is 352 / 8 / 2 = 22, so a particle is spawned
        // every 23 frames.
        particleInterval = (byte) ((320 + Draw.frames[18][4]) / 8 / 2);
        particles = new int[8][2];
        // Decor set per screen id. Sets 0 and 8 draw nothing: 0 is null and 8 is empty.
        STAGE_FRAME_PER_SCREEN = new byte[]{0, 1, 2, 3, 4, 0, 0, 0, 7, 4, 5, 5, 6, 6, 7, 1, 6, 6, 6, 6, 0, 0, 0, 4, 0,
                0, 9, 0, 0, 9, 0, 0, 0};
        // Decor sprite positions {x, y} per set. Each sprite appears one tick after the previous
        // one, once the layout shapes are done.
        stageDecor = new short[][][]{null,
                {{0, 240}, {24, 272}, {156, 281}, {180, 294}, {228, 256}, {12, 0}, {220, 16}, {232, 32}},
                {{24, 80}, {48, 64}, {72, 80}, {144, 96}, {192, 80}, {24, 262}, {48, 288}, {84, 284}, {216, 288},
                {228, 262}}, {{36, 48}, {48, 80}, {24, 128}, {192, 224}, {204, 208}, {228, 240}, {72, 256}, {120, 288}},
                {{12, 48}, {48, 64}, {216, 64}, {120, 128}, {168, 137}, {192, 256}, {180, 288}, {36, 240}},
                {{24, 16}, {216, 32}}, {{36, 281}, {72, 294}, {48, 64}},
                {{12, 64}, {216, 57}, {-12, 243}, {24, 268}, {228, 256}, {204, 272}}, new short[0][],
                {{24, 80}, {48, 64}, {72, 80}, {144, 96}, {192, 80}, {24, 262}, {60, 288}, {96, 284}, {216, 288},
                {228, 262}}};
        // The wobble tables have different lengths, 50 and 43 entries, used modulo 49 and 42, so
        // the x and y wobble repeat on different periods.
        sinTableX = new byte[]{0, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5, 4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 2,
                2, 3, 3, 4, 4, 5, 6, 5, 4, 4, 3, 3, 2, 2, 1, 1, 1, 0, 0, 0};
        sinTableY = new byte[]{0, 1, 1, 1, 2, 2, 3, 3, 4, 3, 3, 2, 2, 1, 1, 1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 4, 4, 5,
                4, 4, 3, 3, 2, 2, 2, 1, 1, 1, 0, 0, 0};
        // fewer, wider gradient bands on 4096-colour displays
        bandCount = GameCanvas.numColors == 4096 ? 5 : 20;
        // On 4096 colours a step of 16 moves each channel by one 4-bit level. 5 bands of 65 pixels
        // reach +64 at the bottom. Otherwise 20 bands of 17 pixels step by 4 and reach +76.
        bandStep = GameCanvas.numColors == 4096 ? 16 : 4;
        // Ten {label, value} pairs. Pair 9 matches the ids that addUnlockRows() writes directly
        // for the last row.
        labelKeys = new int[][]{{85, 86}, {87, 88}, {89, 90}, {99, 100}, {103, 104}, {91, 92}, {93, 94}, {95, 96},
                {97, 98}, {101, 102}};
        // The stats header is one font-1 line, or taller when frames[49][4] plus 6 is larger, so
        // that sprite 49 fits.
        statsHeaderHeight = Math.max(Draw.fontHeights[1], Draw.frames[49][4] + 6);
        statsBodyHeight = Math.max(Draw.fontHeights[1] * 3, Draw.frames[49][4] + 6);
        statsHeight = statsHeaderHeight + statsBodyHeight;
        // Offset of the first body row, centring three font-1 lines inside the body.
        statsBodyOffset = statsHeaderHeight + (statsBodyHeight - Draw.fontHeights[1] * 3) / 2;
        // With panelTopY 143 and a stats height of 56, the panel top is 143 + 33 = 176.
        statsTop = panelTopY + (123 - statsHeight) / 2;
    }

    /**
     * Prepares the fields of a screen as it is entered. It resets the shared reveal state, looks
     * up the layout and decor for ids below 99, then runs the screen-specific setup. Most cases
     * end with return. Some set the soft-key icons after their setup, overriding the defaults set
     * at the top.
     */
    static void enterScreen(int screenId) {
        GameCanvas.leftIcon = 1;
        GameCanvas.rightIcon = 2;
        segmentCount = 0;
        isMoving = false;
        // Starts the music track for this screen if its player slot is empty, before any image
        // loading.
        ensureMusic(screenId);
        // Ids of 99 and above keep the previous layout and reveal counter. The loading screen 99
        // therefore does not reset screenTicks.
        if (screenId < 99) {
            stageArea = AREA_ID_PER_SCREEN[screenId];
            stageFrame = STAGE_FRAME_PER_SCREEN[screenId];
            screenTicks = 0;
            // segmentCount stays 0 for areas without shapes, so their menus and input are
            // available at once.
            if (stageShapes[stageArea] != null) {
                segmentCount = stageShapes[stageArea].length / 3;
            }
        }
        // Coming back from a game state above 99 reloads config section 1 first.
        if (GameLoop.prevState > 99) {
            Config.loadSection((byte) 1);
        }
        switch (screenId) {
            case 0:
                GameCanvas.leftIcon = 0;
                GameCanvas.rightIcon = 0;
                // Queues the splash and menu images, recolours two of them and loads everything at
                // once. The splash picture sizes can only be read after flushLoads().
                Draw.request(new short[]{4, 5, 6, 0, 1, 3, 8, 9, 40});
                Draw.loadRecoloredImage(4, new byte[]{0, 1, -1});
                Draw.loadRecoloredImage(5, new byte[]{0, 1, -1});
                Draw.flushLoads();
                // Half sizes centre the splash picture on (120, 160) in paint.
                splashHalfWidth = ((Image) Draw.imageCache[splashImageIds[splashIndex]][0]).getWidth() / 2;
                splashHalfHeight = ((Image) Draw.imageCache[splashImageIds[splashIndex]][0]).getHeight() / 2;
                // Probes the vibrator with a 1 ms pulse. vibraAllowed only becomes true if
                // startVibra returns normally. If the probe throws before that, vibration is also
                // switched off in the settings.
                try {
                    // probe for vibration support
                    GameCanvas.vibraAllowed = false;
                    DeviceControl.startVibra(1, 1L);
                    GameCanvas.vibraAllowed = true;
                    DeviceControl.stopVibra();
                } catch (Exception e) {
                    if (!GameCanvas.vibraAllowed) {
                        GameCanvas.vibraOn = false;
                    }
                }
                // Loads the mission data and the four config entries. Entry 0 decides whether
                // career start skips name entry.
                RaceView.loadMissions();
                showMenuHint = Config.load(0);
                Config.load(1);
                Config.load(2);
                Config.load(3);
                // Starts the two-second timer of the first splash picture.
                lastSwitchTime = System.currentTimeMillis();
                return;
            case 1:
                // Loads config section 0 and marks the menu as ready before building the first
                // menu.
                Config.loadSection((byte) 0);
                Draw.menuReady = true;
                buildMenu(screenId);
                GameCanvas.rightIcon = 0;
                return;
            case 2:
                buildMenu(screenId);
                GameCanvas.leftIcon = 1;
                GameCanvas.rightIcon = 0;
                return;
            case 3:
                buildMenu(screenId);
                // Saves config entry 2 each time the main menu is entered.
                Config.save(2);
                GameCanvas.leftIcon = 1;
                GameCanvas.rightIcon = 0;
                return;
            case 4:
            case 9:
                buildMenu(screenId);
                GameCanvas.leftIcon = 1;
                GameCanvas.rightIcon = 2;
                return;
            case 5:
            case 6:
            case 7:
                //----- Initialize stage select UI state -----
                stageState = 0;
                // Starts on the selection panel: stage name at its panelTargets[0] position, stage
                // picture centred, side name above, and stats and map panels off screen.
                panelX = panelTargets[stageState];
                titleTargetX = menuCenterX;
                subtitleTargetX = 120;
                titleX = titleTargetX;
                subtitleX = subtitleTargetX;
                ghostX = panelGhostOffset;
                ghostTargetX = panelGhostOffset;
                scrollPhase = 0;
                slideTargetX = 240;
                slideX = 240;
                selectedSide = 0;
                selectedPointIndex = 0;
                // A pending justEntered opens straight on the map. The pictures are reloaded, side
                // 1 is chosen, the marker flies in from (240, 61) and the map panel slides in from
                // 240.
                if (justEntered) {
                    justEntered = false;
                    titleTargetX = 135;
                    subtitleTargetX = menuOffsetX;
                    titleX = titleTargetX;
                    subtitleX = subtitleTargetX;
                    ghostTargetX = ghostActiveX;
                    scrollPhase = 0;
                    selectedSide = 1 - selectedSide;
                    loadStageImages();
                    Draw.loadImage(50 + selectedStage);
                    Draw.flushLoads();
                    stageState = 1;
                    markerX = 240;
                    markerY = 61;
                    targetMarkerX = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][0];
                    targetMarkerY = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][1];
                    panelOffsetTarget = 0;
                    panelOffset = 240;
                } else if (screenId == 5) {
                    // Career select starts on the furthest unlocked stage, capped at 2. The other
                    // modes start on the stage of the last track played (trackIndex / 2).
                    selectedStage = Math.min(RaceView.stageIndex, 2);
                } else {
                    selectedStage = RaceView.trackIndex >> 1;
                }
                // Career mode (state 5) builds the prompt from strings 215 and 216 around the
                // count of unfinished missions on the shown stage. It only does this until screen
                // 22 has been seen, and it stores the result in string slot 217 for wrapping.
                if (GameLoop.state == 5) {
                    if (!seenPrompts[0]) {
                        GameLoop.strings[217] = new StringBuffer().append(GameLoop.strings[215])
                                .append(missingOnMountain()).append(GameLoop.strings[216]).toString();
                        textBuffer[0] = 217;
                        // The banner height is its wrapped line count times one font-1 line.
                        bannerWidth = (bannerLength = Draw.wrapText(textBuffer, textMap, 226, 1, -1))
                                * Draw.fontHeights[1];
                    }
                    // Each entry state sets its own track type (0, 1 or 2) before the race. Career
                    // mode also shows the total best score in the footer.
                    RaceView.trackType = 0;
                    setFooterText(new StringBuffer().append(GameLoop.strings[222]).append(" ").append(totalBestScore())
                            .toString());
                } else if (GameLoop.state == 6) {
                    RaceView.trackType = 1;
                } else if (GameLoop.state == 7) {
                    RaceView.trackType = 2;
                }
                // Frees images that are no longer requested, after the stage pictures have been
                // queued.
                Draw.releaseUnused();
                return;
            case 8:
            case 15:
                buildMenu(screenId);
                return;
            case 10:
                // Resets the cheat entry and opens help page 0 with a cleared wrap map.
                cheatProgress = 0;
                pageIndex = 0;
                for (int i = 0; i < textMap.length; i++) {
                    textMap[i] = 0;
                }
                // The page block is centred in contentWidth below leftMargin at a pitch of one
                // font-1 line plus 1. The pitch then drops by one pixel at a time until the block
                // ends above 320 minus one font-1 line. For example, with leftMargin 60,
                // contentWidth 234 and 10 lines at pitch 15, the top is 60 + (234 - 150) / 2 = 102
                // and the block ends at 252, which fits.
                pageTextLines = Draw.wrapText(pageTexts[pageIndex], textMap, 226, 1, -1);
                pageTextScale = Draw.fontHeights[1] + 1;
                pageTextX = leftMargin + (contentWidth - pageTextLines * pageTextScale) / 2;
                while (pageTextX + pageTextLines * pageTextScale > 320 - Draw.fontHeights[1]) {
                    pageTextScale--;
                    pageTextX = leftMargin + (contentWidth - pageTextLines * pageTextScale) / 2;
                }
                GameCanvas.leftIcon = 4;
                GameCanvas.rightIcon = 2;
                return;
            case 11:
                endingIndex = 0;
                for (int i = 0; i < textMap.length; i++) {
                    textMap[i] = 0;
                }
                endingLines = Draw.wrapText(endingTexts[endingIndex], textMap, 226, 1, -1);
                // Centres the ending block: lines times (font-1 height + 1), minus the trailing
                // pixel, inside contentWidth below leftMargin.
                endingY = leftMargin + (contentWidth - (endingLines * (Draw.fontHeights[1] + 1) - 1)) / 2;
                GameCanvas.leftIcon = 4;
                GameCanvas.rightIcon = 2;
                return;
            case 12:
                // The quit dialog is centred on the area below the title strip. With rowSpan 30
                // that centre is 40 + 280 / 2 = 180.
                initDialog(10 + rowSpan + (320 - (10 + rowSpan)) / 2, 144, 0, 1, false, false);
                return;
            case 13:
                initDialog(10 + rowSpan + (320 - (10 + rowSpan)) / 2, 209, 0, 1, false, false);
                return;
            case 14:
                // The full game forces character 2. The trial keeps whatever choice was stored.
                if (!isTrial) {
                    nameIndex = 2;
                    playerName = playerNames[nameIndex];
                }
                loadStageImages();
                Draw.loadImage(11 + nameIndex);
                // Variant n of character c is recoloured with palette 2 + n + 4c. For example,
                // character 2 with variant 1 uses palette 11.
                if (nameSlotIndex > 0) {
                    Draw.loadRecoloredImage(11 + nameIndex, new byte[]{(byte) (2 + nameSlotIndex + (nameIndex << 2))});
                }
                Draw.flushLoads();
                editingName = false;
                menuCursor = 0;
                // A name left entirely blank keeps the left soft key hidden.
                if (allLettersBlank) {
                    GameCanvas.leftIcon = 0;
                }
                GameCanvas.rightIcon = 2;
                return;
            case 16: {
                // Play time is counted in ticks at 30 per second. For example, 113430 ticks is
                // 3781 seconds, which shows as 01:03:01.
                int totalSeconds = playTicks / 30;
                initInfoList(40, 106, 193, 176, 0, 1);
                // Each part below 10 gets a leading zero. Hours are not capped, so 100 hours or
                // more prints three digits.
                int hours = totalSeconds / 3600;
                int minutes = totalSeconds % 3600 / 60;
                int seconds = totalSeconds % 60;
                String h = "";
                String m = "";
                String s = "";
                if (hours < 10) {
                    h = "0";
                }
                if (minutes < 10) {
                    m = "0";
                }
                if (seconds < 10) {
                    s = "0";
                }
                addInfoRow(GameLoop.strings[183], new StringBuffer().append(h).append(hours).append(":").append(m)
                        .append(minutes).append(":").append(s).append(seconds).toString());
                addInfoRow(GameLoop.strings[184], String.valueOf(totalBestScore()));
                addInfoRow(GameLoop.strings[185], String.valueOf(collectedCount()));
                addInfoRow(GameLoop.strings[186], String.valueOf(totalAttempts));
                addInfoRow(GameLoop.strings[187], String.valueOf(totalPoints));
                GameCanvas.leftIcon = 0;
                return;
            }
            case 17:
                initInfoList(40, 106, 193, 176, 0, 1);
                // One row per gear item. The value string is 229 plus that item's level.
                for (int i = 0; i < 4; i++) {
                    addInfoRow(GameLoop.strings[i + 232], GameLoop.strings[229 + RaceView.gearLevels[i]]);
                }
                GameCanvas.leftIcon = 0;
                return;
            case 18:
                initInfoList(40, 106, 193, 176, 0, 1);
                for (int i = 0; i < 3; i++) {
                    // A seen prompt shows strings 190 + 2i and 191 + 2i. An unseen one shows
                    // string 164 with an empty value.
                    if (seenPrompts[i]) {
                        addInfoRow(GameLoop.strings[59 + (i << 1) + 131], GameLoop.strings[60 + (i << 1) + 131]);
                    } else {
                        addInfoRow(GameLoop.strings[164], "");
                    }
                }
                GameCanvas.leftIcon = 0;
                return;
            case 19:
                initInfoList(40, 106, 193, 176, 0, 1);
                addUnlockRows();
                GameCanvas.leftIcon = 0;
                return;
            case 20:
                GameCanvas.leftIcon = 4;
                GameCanvas.rightIcon = 2;
                // The first intro box also sets showMenuHint and saves it, so later career starts
                // skip name entry.
                openBox(0);
                showMenuHint = true;
                Config.save(0);
                return;
            case 21:
                GameCanvas.leftIcon = 4;
                GameCanvas.rightIcon = 0;
                // Shows the box for the stage just reached.
                openBox(RaceView.stageIndex);
                Config.save(0);
                return;
            case 22:
                GameCanvas.leftIcon = 4;
                GameCanvas.rightIcon = 0;
                // Marks the first prompt as seen before showing the final box, and saves it.
                seenPrompts[0] = true;
                openBox(3);
                Config.save(0);
                return;
            case 25:
                buildMenu(screenId);
                setFooterText(new StringBuffer().append(GameLoop.strings[222]).append(" ").append(totalBestScore())
                        .toString());
                return;
            case 26:
                initDialog(10 + rowSpan + (320 - (10 + rowSpan)) / 2, 216, 1, 1, false, false);
                return;
            case 27:
            case 30:
                // Closes any earlier score session and frees it before starting a new one. Screen
                // 27 requests with argument 1 and screen 30 with argument 0.
                if (scoreBoard != null) {
                    scoreBoard.close();
                    scoreBoard = null;
                    System.gc();
                }
                scoreBoard = new ScoreForm(screenId == 27 ? 1 : 0);
                GameCanvas.leftIcon = 0;
                GameCanvas.rightIcon = 2;
                return;
            case 28:
                GameCanvas.leftIcon = 0;
                GameCanvas.rightIcon = 2;
                // Screens 28, 31 and 32 reuse the open session and let it process its last result.
                scoreBoard.process();
                return;
            case 29:
                initDialog(10 + rowSpan + (320 - (10 + rowSpan)) / 2, 212, 1, 1, false, false);
                return;
            case 31:
                GameCanvas.leftIcon = 0;
                GameCanvas.rightIcon = 0;
                scoreBoard.process();
                return;
            case 32:
                GameCanvas.leftIcon = 0;
                GameCanvas.rightIcon = 0;
                scoreBoard.process();
                break;
            case 99:
                // The loading screen queues the stage images. update() then flushes them and moves
                // on to exitScreen.
                loadStageImages();
                GameCanvas.leftIcon = 0;
                GameCanvas.rightIcon = 0;
                return;
            default:
                break;
        }
    }

    /**
     * Fills menuItemFrames and menuItemIds for a screen and hands them to SpriteMenu. Which layout
     * is built depends on GameLoop.state, not on id: the main menu and the scores menu add one
     * optional item, the options menu leaves out vibration on devices without it, and every other
     * state shares the screen's tables directly.
     */
    private static void buildMenu(int id) {
        if (GameLoop.state == 3) {
            // The last main-menu item is only listed when more games are offered. Without it there
            // are seven items, the first seven table entries.
            menuItemCount = (byte) (screenSprites[id].length - 1);
            if (GameLoop.hasMoreGames) {
                menuItemCount++;
            }
            menuItemFrames = new short[menuItemCount][];
            menuItemIds = new short[menuItemCount];
            menuItemFrames[0] = screenSprites[id][0];
            menuItemIds[0] = screenSpriteIds[id][0];
            menuItemFrames[1] = screenSprites[id][1];
            menuItemIds[1] = screenSpriteIds[id][1];
            menuItemFrames[2] = screenSprites[id][2];
            menuItemIds[2] = screenSpriteIds[id][2];
            menuItemFrames[3] = screenSprites[id][3];
            menuItemIds[3] = screenSpriteIds[id][3];
            menuItemFrames[4] = screenSprites[id][4];
            menuItemIds[4] = screenSpriteIds[id][4];
            menuItemFrames[5] = screenSprites[id][5];
            menuItemIds[5] = screenSpriteIds[id][5];
            menuItemFrames[6] = screenSprites[id][6];
            menuItemIds[6] = screenSpriteIds[id][6];
            if (GameLoop.hasMoreGames) {
                menuItemFrames[7] = screenSprites[id][7];
                menuItemIds[7] = screenSpriteIds[id][7];
            }
            // shrink the row spacing until all items fit
            int shrink;
            // Tightens the row pitch one pixel at a time until (count + 1) rows fit in 236 pixels,
            // the first y value of shape row 23 of area 3. With a font-0 height of 16 and 8 items,
            // 16 * 9 = 144 already fits, so the pitch stays at 16.
            for (shrink = 0; (Draw.fontHeights[0] + shrink) * (menuItemCount + 1) > stageShapes[3][23][0]; shrink--) {
            }
            // The rows follow the slanted edge of area 3 from (24, 236) to (98, 35). The x change
            // of -74 over the height of 201, times one font-0 line, gives the shift per row. With
            // a height of 16 that is -1184 / 201, which truncates to -5.
            int edgeWidth = stageShapes[3][22][0] - stageShapes[3][22][2];
            int edgeHeight = stageShapes[3][23][0] - stageShapes[3][23][2];
            int rowShift = edgeWidth * Draw.fontHeights[0] / edgeHeight;
            SpriteMenu.setup(menuItemFrames, menuPositions[id][0], menuPositions[id][1], rowShift, Draw.fontHeights[0] + shrink, 0,
                    -1, 0, 1, 1, 0);
            return;
        }
        // The scores menu lists its first two items, plus the third only when scores exist.
        if (GameLoop.state == 8) {
            menuItemCount = (byte) (screenSprites[8].length - 1);
            if (GameLoop.hasScores) {
                menuItemCount++;
            }
            menuItemFrames = new short[menuItemCount][];
            menuItemIds = new short[menuItemCount];
            for (int i = 0; i < menuItemCount; i++) {
                menuItemFrames[i] = screenSprites[id][i];
                menuItemIds[i] = screenSpriteIds[id][i];
            }
            SpriteMenu.setup(menuItemFrames, menuPositions[id][0], menuPositions[id][1], 0, Draw.fontHeights[0], 0, -1,
                    0, 1, 1, 0);
            return;
        }
        // The options menu counts the sound item, the vibration item when allowed, and the back
        // item as its last entry. That gives 2 or 3 items.
        if (GameLoop.state == 9) {
            menuItemCount = 0;
            menuItemCount++;
            if (GameCanvas.vibraAllowed) {
                menuItemCount++;
            }
            menuItemFrames = new short[++menuItemCount][];
            menuItemIds = new short[menuItemCount];
            int slot = -1;
            menuItemFrames[++slot] = screenSprites[id][0];
            menuItemIds[slot] = screenSpriteIds[id][0];
            if (GameCanvas.vibraAllowed) {
                menuItemFrames[++slot] = screenSprites[id][1];
                menuItemIds[slot] = screenSpriteIds[id][1];
            }
            menuItemFrames[++slot] = screenSprites[id][2];
            menuItemIds[slot] = screenSpriteIds[id][2];
            // Centres the column on y 208: with 3 items and a font-0 height of 16 the first row
            // starts at 184.
            SpriteMenu.setup(menuItemFrames, menuPositions[id][0], 208 - menuItemCount * Draw.fontHeights[0] / 2, 0,
                    Draw.fontHeights[0], 0, -1, 0, 1, 1, 0);
            // State 1 on the sound item means on. The vibration item uses the opposite mapping, 0
            // for on, and handleInput() reads both mappings back the same way.
            SpriteMenu.setItemState(0, Manager.enabled ? 1 : 0);
            if (GameCanvas.vibraAllowed) {
                SpriteMenu.setItemState(1, GameCanvas.vibraOn ? 0 : 1);
            }
            return;
        }
        // Any other screen points straight at the shared tables, so it must not change the arrays.
        menuItemFrames = screenSprites[id];
        menuItemIds = screenSpriteIds[id];
        SpriteMenu.setup(menuItemFrames, menuPositions[id][0], menuPositions[id][1], 0, Draw.fontHeights[0], 0, -1, 0,
                1, 1, 0);
    }

    /**
     * Per-frame logic of the current screen: splash timing, entering the map, page turning, the
     * name editor, info list scrolling, box paging and the score network states. It always ends by
     * counting screenTicks and running the transition timer.
     */
    static void update() {
        switch (GameLoop.state) {
            case 0:
                // After the last picture and one black step, the splash goes to the loading
                // screen. That screen then opens screen 1 on a first start or screen 2 once a
                // track was chosen, and in the second case both config sections are reloaded
                // first.
                if (splashIndex > splashCount) {
                    if (selectedTrack == -1) {
                        selectedTrack = 0;
                        exitScreen = 1;
                    } else {
                        Config.loadSection((byte) 0);
                        Config.loadSection((byte) 1);
                        exitScreen = 2;
                    }
                    GameLoop.setState(99);
                    return;
                }
                // Advances the splash every 2000 ms of wall time, but not while the game is
                // paused.
                if (!GameLoop.paused && (currentTime = System.currentTimeMillis()) - lastSwitchTime > 2000L) {
                    // Picture sizes are only read for indices that have a picture. The black step
                    // past the end keeps the old sizes.
                    if (++splashIndex < splashCount) {
                        splashHalfWidth = ((Image) Draw.imageCache[splashImageIds[splashIndex]][0]).getWidth() / 2;
                        splashHalfHeight = ((Image) Draw.imageCache[splashImageIds[splashIndex]][0]).getHeight() / 2;
                    }
                    lastSwitchTime = System.currentTimeMillis();
                }
                break;
            case 5:
            case 6:
            case 7:
                //----- Enter mountain map -----
                if (stageState == 0 && (GameCanvas.takeKey((byte) 5, true) || GameCanvas.takeKey((byte) 4, true))) {
                    suppressInput = true;
                    // Confirming on the selection panel loads the map images, resets the side and
                    // point to 0, and flies the marker from (240, 61) to the first point. In modes
                    // 6 and 7 it also shows that side's best or rating in the footer.
                    loadStageImages();
                    Draw.loadImage(50 + selectedStage);
                    Draw.flushLoads();
                    stageState = 1;
                    scrollPhase = 0;
                    suppressInput = false;
                    selectedSide = 0;
                    selectedPointIndex = 0;
                    markerX = 240;
                    markerY = 61;
                    targetMarkerX = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][0];
                    targetMarkerY = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][1];
                    ghostTargetX = ghostActiveX;
                    if (GameLoop.state == 6) {
                        setFooterText(new StringBuffer().append(GameLoop.strings[224])
                                .append(RaceView.freeRideBest[selectedStage][selectedSide]).toString());
                    }
                    if (GameLoop.state == 7) {
                        // A rating of 0 shows a dash instead of a number.
                        if (RaceView.starRatings[(selectedStage << 1) + selectedSide] == 0) {
                            setFooterText(new StringBuffer().append(GameLoop.strings[228]).append(" -").toString());
                        } else {
                            setFooterText(new StringBuffer().append(GameLoop.strings[228])
                                    .append(RaceView.starRatings[(selectedStage << 1) + selectedSide]).toString());
                        }
                    }
                    titleTargetX = 135;
                    subtitleTargetX = menuOffsetX;
                    panelOffsetTarget = 0;
                    panelOffset = 240;
                }
                // With the cheat on, key 7 in career select unlocks the next stage and shows its
                // box (screen 21). Past stage 2 the index stays at 2 and the final box (screen 22)
                // opens instead.
                if (cheatEnabled && GameLoop.state == 5 && GameCanvas.takeKey((byte) 7, true)) {
                    if (++RaceView.stageIndex > 2) {
                        RaceView.stageIndex = 2;
                        GameLoop.setState(22);
                        break;
                    }
                    GameLoop.setState(21);
                }
                break;
            case 10:
                // Keys 4, 5 and 3 turn the page forward and key 2 turns it back. Each turn
                // re-wraps the page and fits its line pitch in the same way as on entry.
                if (!GameCanvas.takeKey((byte) 4, true) && !GameCanvas.takeKey((byte) 5, true)
                        && !GameCanvas.takeKey((byte) 3, true)) {
                    if (GameCanvas.takeKey((byte) 2, true)) {
                        if (pageIndex > 0) {
                            pageTextLines = Draw.wrapText(pageTexts[--pageIndex], textMap, 226, 1, -1);
                            pageTextScale = Draw.fontHeights[1] + 1;
                            pageTextX = leftMargin + (contentWidth - pageTextLines * pageTextScale) / 2;
                            while (pageTextX + pageTextLines * pageTextScale > 320 - Draw.fontHeights[1]) {
                                pageTextScale--;
                                pageTextX = leftMargin + (contentWidth - pageTextLines * pageTextScale) / 2;
                            }
                        }
                        GameCanvas.leftIcon = 4;
                    }
                    break;
                }
                if (pageIndex + 1 < pageTexts.length) {
                    pageTextLines = Draw.wrapText(pageTexts[++pageIndex], textMap, 226, 1, -1);
                    pageTextScale = Draw.fontHeights[1] + 1;
                    pageTextX = leftMargin + (contentWidth - pageTextLines * pageTextScale) / 2;
                    while (pageTextX + pageTextLines * pageTextScale > 320 - Draw.fontHeights[1]) {
                        pageTextScale--;
                        pageTextX = leftMargin + (contentWidth - pageTextLines * pageTextScale) / 2;
                    }
                    // On the last page the left soft key is hidden. Going back always shows it
                    // again.
                    if (pageIndex + 1 == pageTexts.length) {
                        GameCanvas.leftIcon = 0;
                    }
                }
                break;
            case 11:
                if (!GameCanvas.takeKey((byte) 4, true) && !GameCanvas.takeKey((byte) 5, true)
                        && !GameCanvas.takeKey((byte) 3, true)) {
                    if (GameCanvas.takeKey((byte) 2, true)) {
                        if (endingIndex > 0) {
                            endingLines = Draw.wrapText(endingTexts[--endingIndex], textMap, 226, 1, -1);
                            endingY = leftMargin + (contentWidth - (endingLines * (Draw.fontHeights[1] + 1) - 1)) / 2;
                        }
                        GameCanvas.leftIcon = 4;
                    }
                    break;
                }
                // The ending pages turn like the help pages but keep a fixed pitch and only need
                // their top y recentred.
                if (endingIndex + 1 < endingTexts.length) {
                    endingLines = Draw.wrapText(endingTexts[++endingIndex], textMap, 226, 1, -1);
                    endingY = leftMargin + (contentWidth - (endingLines * (Draw.fontHeights[1] + 1) - 1)) / 2;
                }
                if (endingIndex + 1 >= endingTexts.length) {
                    GameCanvas.leftIcon = 0;
                }
                break;
            case 12:
                // A confirmed dialog either quits the game or returns to the main menu. Nothing
                // happens until it is confirmed.
                if (dialogReady) {
                    if (dialogChoice) {
                        GameLoop.quit = true;
                        break;
                    }
                    GameLoop.setState(3);
                }
                break;
            case 13:
                if (dialogReady) {
                    if (dialogChoice) {
                        // Choosing the action on screen 13 opens the more-games link and stays on
                        // the dialog.
                        GameLoop.openUrl(GameLoop.moreGamesUrl);
                        break;
                    }
                    GameLoop.setState(3);
                }
                break;
            case 14: {
                if (editingName) {
                    // Key 16 blanks the current letter.
                    if (GameCanvas.takeKey((byte) 16, true)) {
                        nameLetters[nameCursor] = 0;
                    } else if (GameCanvas.takeKey((byte) 0, false)) {
                        keyRepeat++;
                    } else if (GameCanvas.takeKey((byte) 1, false)) {
                        keyRepeat--;
                    } else {
                        keyRepeat = 0;
                    }
                    // The letter steps back on the first tick that key 0 is held and again every
                    // third tick after 10 ticks. Key 1 steps it forward in the same pattern. For
                    // example, stepping back from index 0 gives (0 + 29) % 30 = 29, which is '-'.
                    if (keyRepeat != 1 && (keyRepeat <= 10 || GameLoop.stateTicks % 3 != 0)) {
                        if (keyRepeat == -1 || keyRepeat < -10 && GameLoop.stateTicks % 3 == 0) {
                            nameLetters[nameCursor] = (nameLetters[nameCursor] + 1) % nameAlphabet.length;
                        }
                    } else {
                        nameLetters[nameCursor] = (nameLetters[nameCursor] + (nameAlphabet.length - 1))
                                % nameAlphabet.length;
                    }
                    int letterIndex;
                    // Recomputes allLettersBlank from the nine letters. The net result is a hidden
                    // left soft key when every letter is blank, and icon 1 otherwise.
                    for (letterIndex = 0; letterIndex < 9; letterIndex++) {
                        if (nameLetters[letterIndex] != 0) {
                            GameCanvas.leftIcon = 1;
                            allLettersBlank = false;
                            break;
                        }
                        if (nameLetters[0] == 0 && nameLetters[1] == 0 && nameLetters[2] == 0 && nameLetters[3] == 0
                                && nameLetters[4] == 0 && nameLetters[5] == 0 && nameLetters[6] == 0
                                && nameLetters[7] == 0 && nameLetters[8] == 0) {
                            allLettersBlank = true;
                        }
                    }
                    if (letterIndex == 9 && GameCanvas.leftIcon == 1) {
                        GameCanvas.leftIcon = !isTrial ? (byte) 4 : (byte) 0;
                    }
                    if (allLettersBlank) {
                        GameCanvas.leftIcon = 0;
                        break;
                    }
                    GameCanvas.leftIcon = 1;
                    break;
                }
                // Keys 0 and 1 move between the three rows and wrap: row 0 up goes to row 2.
                if (GameCanvas.takeKey((byte) 0, true)) {
                    menuCursor = (menuCursor + 3 - 1) % 3;
                } else if (GameCanvas.takeKey((byte) 1, true)) {
                    menuCursor = (menuCursor + 3 + 1) % 3;
                }
                boolean selectionChanged = false;
                // On the name row, keys 3 and 2 cycle through the four default names and reset the
                // variant to 0.
                if (menuCursor == 0) {
                    if (GameCanvas.takeKey((byte) 3, true)) {
                        selectionChanged = true;
                        nameIndex = (nameIndex + 1) % 4;
                        playerName = playerNames[nameIndex];
                        nameSlotIndex = 0;
                    } else if (GameCanvas.takeKey((byte) 2, true)) {
                        selectionChanged = true;
                        nameIndex = (nameIndex + 4 - 1) % 4;
                        playerName = playerNames[nameIndex];
                        nameSlotIndex = 0;
                    }
                } else if (menuCursor == 1) {
                    if (GameCanvas.takeKey((byte) 2, true)) {
                        selectionChanged = true;
                        // On the variant row the index wraps within slotCount. With slotCount 1 it
                        // always stays at 0.
                        if (--nameSlotIndex < 0) {
                            nameSlotIndex = slotCount - 1;
                        }
                    } else if (GameCanvas.takeKey((byte) 3, true)) {
                        selectionChanged = true;
                        if (++nameSlotIndex > slotCount - 1) {
                            nameSlotIndex = 0;
                        }
                    }
                }
                // A changed character or variant reloads its images at once. changingState is
                // raised for the length of the load.
                if (selectionChanged) {
                    GameLoop.changingState = true;
                    loadStageImages();
                    Draw.loadImage(11 + nameIndex);
                    if (nameSlotIndex > 0) {
                        Draw.loadRecoloredImage(11 + nameIndex,
                                new byte[]{(byte) (2 + nameSlotIndex + (nameIndex << 2))});
                    }
                    Draw.flushLoads();
                    GameLoop.changingState = false;
                }
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19:
                // The four list screens share the same scroll handling.
                scrollInfoList();
                break;
            case 20:
            case 21:
            case 22:
                // Confirm shows the next page, or on the last page starts the box's exit. The box
                // screen ends when drawBox() has shrunk boxHeight to 0: the final box returns to
                // the main menu, and the others return to career select.
                if (GameCanvas.takeKey((byte) 5, true) || GameCanvas.takeKey((byte) 4, true)) {
                    if (boxPage + 1 >= boxFrames[currentBoxIndex].length) {
                        boxOpening = true;
                    } else {
                        boxPage++;
                        layoutBox(currentBoxIndex, false);
                    }
                }
                if (boxHeight <= 0) {
                    if (GameLoop.state == 22) {
                        GameLoop.setState(3);
                        break;
                    }
                    GameLoop.setState(5);
                }
                break;
            case 27:
                // A connection status of 203 ends the request at once on the failure screen.
                if (ScoreForm.connectionStatus == 203) {
                    GameCanvas.leftIcon = 1;
                    GameLoop.setState(32);
                }
                // The table is shown only when listStatus is exactly 0 with no positive or 203
                // status. A positive or 203 status, or more than 900 ticks in this state, shows
                // the failure strings 207 and 208 on screen 32.
                if (ScoreForm.listStatus != 203 && ScoreForm.connectionStatus <= 0 && ScoreForm.listStatus <= 0) {
                    if (ScoreForm.listStatus == 0) {
                        GameLoop.setState(28);
                    }
                } else {
                    failTitleIndex = 207;
                    failDetailIndex = 208;
                    GameLoop.setState(32);
                }
                if (GameLoop.stateTicks > 900) {
                    failTitleIndex = 207;
                    failDetailIndex = 208;
                    GameLoop.setState(32);
                }
                break;
            case 30:
                if (ScoreForm.connectionStatus == 203) {
                    GameCanvas.leftIcon = 1;
                    GameLoop.setState(32);
                }
                // Submitting uses the same rules with submitStatus. Success goes to screen 31 with
                // string 215 as its title.
                if (ScoreForm.submitStatus != 203 && ScoreForm.connectionStatus <= 0 && ScoreForm.submitStatus <= 0) {
                    if (ScoreForm.submitStatus == 0) {
                        failTitleIndex = 215;
                        failDetailIndex = 208;
                        GameLoop.setState(31);
                    }
                } else {
                    failTitleIndex = 207;
                    failDetailIndex = 208;
                    GameLoop.setState(32);
                }
                if (GameLoop.stateTicks > 900) {
                    failTitleIndex = 207;
                    failDetailIndex = 208;
                    GameLoop.setState(32);
                }
                break;
            case 31:
            case 32:
                // The result screen stays for 160 ticks, or less if otherStatus changes. It then
                // closes the session, returns to the scores menu and resets otherStatus to -1.
                if (GameLoop.stateTicks <= 160 && ScoreForm.otherStatus == -1) {
                    break;
                }
                scoreBoard.close();
                scoreBoard = null;
                System.gc();
                GameLoop.setState(25);
                ScoreForm.otherStatus = -1;
                break;
            case 99:
                // Finishes the queued image loads, then opens the screen chosen by whoever entered
                // state 99.
                Draw.flushLoads();
                GameLoop.setState(exitScreen);
                break;
            default:
                break;
        }
        screenTicks++;
        if (transitionTimer > 0) {
            // The timer enables sound one tick before it runs out, and on the last tick starts the
            // music for the current state.
            if (--transitionTimer == 1) {
                Manager.enabled = true;
            }
            if (transitionTimer == 0) {
                ensureMusic(GameLoop.state);
            }
        }
    }

    /**
     * Draws the current screen. Layered screens paint the background, then the layout shapes, then
     * the menu or content, then the decor and footer. The stage-select case also advances all its
     * easing animations here, one step per frame, so their speed follows the paint rate.
     */
    static void paint(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 352, 416);
        switch (GameLoop.state) {
            case 0:
                // Each splash picture is centred on a full-screen fill of its paired colour. At
                // splashCount and above nothing more is drawn.
                if (splashIndex < splashCount) {
                    if (splashIndex <= splashCount - 1) {
                        graphics.setColor(splashColors[splashIndex]);
                        graphics.fillRect(0, 0, 240, 320);
                    } else {
                        drawBackground(graphics);
                        drawStageShapes(graphics);
                        drawMenu(graphics);
                        drawDecor();
                    }
                    Draw.drawSprite(splashImageIds[splashIndex], 120 - splashHalfWidth, 160 - splashHalfHeight, 0, 0);
                    return;
                }
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 15:
                drawBackground(graphics);
                drawStageShapes(graphics);
                drawMenu(graphics);
                drawDecor();
                return;
            case 5:
            case 6:
            case 7:
                //----- Draw stage select / mountain map -----
                drawBackground(graphics);
                // The stage name moves half the remaining distance plus 1 toward its target, so it
                // always lands exactly. For example, from 240 to 106 it goes 172, 138, 121, 113,
                // 109, 107, 106. isMoving stays true until it lands.
                if (panelX < panelTargets[stageState]) {
                    panelX += (panelTargets[stageState] - panelX) / 2 + 1;
                    isMoving = true;
                } else if (panelX > panelTargets[stageState]) {
                    panelX += (panelTargets[stageState] - panelX) / 2 - 1;
                    isMoving = true;
                } else {
                    isMoving = false;
                }
                // The stage picture x moves to the average of its position and its target each
                // frame.
                if (titleX != titleTargetX) {
                    titleX = (titleX + titleTargetX) / 2;
                }
                if (subtitleX != subtitleTargetX) {
                    subtitleX = (subtitleX + subtitleTargetX) / 2;
                }
                // The side-name offset eases once per GameLoop.speed step, so it keeps pace at
                // higher speeds.
                for (int i = 0; i < GameLoop.speed; i++) {
                    if (ghostX != ghostTargetX) {
                        ghostX = (ghostTargetX + ghostX) / 2;
                    }
                }
                if (panelOffset != panelOffsetTarget) {
                    panelOffset = (panelOffset + panelOffsetTarget) / 2;
                }
                // The marker moves a quarter of the remaining distance on each axis per speed step
                // and snaps once both axes are within 4. From x 240 toward 123 it goes 211, 189,
                // 173 and so on.
                if (stageState >= 1 || isMoving) {
                    for (int i = 0; i < GameLoop.speed; i++) {
                        if (markerX != targetMarkerX) {
                            markerX += (targetMarkerX - markerX) / 4;
                        }
                        if (markerY != targetMarkerY) {
                            markerY += (targetMarkerY - markerY) / 4;
                        }
                        if (Math.abs(markerX - targetMarkerX) <= 4 && Math.abs(markerY - targetMarkerY) <= 4) {
                            markerX = targetMarkerX;
                            markerY = targetMarkerY;
                        }
                    }
                    drawStageMap(graphics);
                }
                // After three ticks the stage picture, stage name and "stage N" line are drawn. N
                // is the stage index plus 1.
                if (GameLoop.stateTicks > 3) {
                    Draw.drawSprite(22 + selectedStage, subtitleX, 160, 0, 0);
                    Draw.drawString(graphics, 0, GameLoop.strings[6 + selectedStage], 120, panelX, -1, 3, -1);
                    Draw.drawString(graphics, 1, new StringBuffer().append(GameLoop.strings[214]).append(" ")
                            .append(selectedStage + 1).toString(), 120, panelX - unit, -1, 3, -1);
                    // In career mode a stage with unlockedFlags 1 gets an extra sprite (445 plus
                    // the stage) at the corner of its picture. Sparkles are spawned around that
                    // sprite every third frame.
                    if (RaceView.unlockedFlags[selectedStage] == 1 && GameLoop.state == 5) {
                        Draw.drawSprite(445 + selectedStage, subtitleX + (Draw.frames[22][4] >> 1),
                                160 - (Draw.frames[22][4] >> 1), 0, 0);
                        if (GameLoop.loopCount % 3 == 0) {
                            Draw.spawnParticle(subtitleX + (Draw.frames[22][4] >> 1)
                                            + GameCanvas.random.nextInt() % 20,
                                    160 - (Draw.frames[22][4] >> 1) + 15 + GameCanvas.randomIndex(15), (byte) 0,
                                    (byte) 2, (byte) 0, (byte) 0, (byte) 6, (byte) 6, (byte) -1, (byte) -1, (byte) 30,
                                    0xFFFFFF, (byte) 3);
                        }
                        Draw.drawParticles(graphics, true);
                    }
                }
                // The left and right arrows blink (shown 4 of every 6 frames) only when more than
                // one stage can be chosen.
                if (stageState == 0 && RaceView.stageIndex > 0 && GameLoop.loopCount % 6 >= 2) {
                    Draw.drawSprite(14, 60, panelX, 0, 0);
                    Draw.drawSprite(15, 180, panelX, 0, 0);
                }
                // On the map the side name comes from string 11 + stage * 2 + side and is framed
                // with dashes.
                if (stageState >= 1) {
                    Draw.drawString(graphics, 1, new StringBuffer().append("- ")
                                    .append(GameLoop.strings[11 + (selectedStage << 1) + selectedSide]).append(" -")
                                    .toString(),
                            120, panelX + ghostX + unitAndHalf / 2, -1, 3, -1);
                }
                drawStageShapes(graphics);
                // The header string is 172 plus stageState, so each step of stage select has its
                // own instruction line.
                if (screenTicks >= 3) {
                    Draw.drawString(graphics, 1, GameLoop.strings[172 + stageState], 120,
                            10 + (Draw.fontBaselines[1] >> 2) + Draw.fontHeights[0], -1, 17, scrollPhase);
                }
                // The stats panel eases by halving its distance and snaps within 2 pixels.
                if (stageState >= 1) {
                    if (Math.abs(slideX - slideTargetX) > 2) {
                        slideX = (slideTargetX + slideX) / 2;
                        isMoving = true;
                    } else {
                        slideX = slideTargetX;
                        isMoving = false;
                    }
                    if (GameLoop.state == 5) {
                        // track stats panel
                        int x = slideX;
                        // Career mode draws the track's stats box: a header with the collected
                        // count over the total, then rows for the target and best scores. The
                        // value column starts at x + 193, right of the divider at x + 199.
                        int top = statsTop;
                        int track = (selectedStage << 1) + selectedSide;
                        int trickCount = RaceView.trackData[track].length;
                        graphics.setColor(0);
                        graphics.fillRect(x + 15, top, 210, statsHeight);
                        Draw.drawString(graphics, 1, GameLoop.strings[80], x + 21, top + statsHeaderHeight / 2, -1, 6,
                                -1);
                        Draw.drawString(graphics, 1, new StringBuffer()
                                        .append(collectedOnTrack(selectedStage, selectedSide)).append("/")
                                        .append(trickCount).toString(),
                                x + 15 + 210 - 26 - 6, top + statsHeaderHeight / 2, -1, 10, -1);
                        int rowY = statsBodyOffset + (Draw.fontBaselines[1] >> 2);
                        Draw.drawString(graphics, 1, GameLoop.strings[81], x + 21, top + rowY, -1, 20, -1);
                        rowY += Draw.fontHeights[1];
                        Draw.drawString(graphics, 1, GameLoop.strings[83], x + 21, top + rowY, -1, 20, -1);
                        Draw.drawString(graphics, 1, String.valueOf(RaceView.targetScore[track]),
                                x + 15 + 210 - 26 - 6, top + rowY, -1, 24, -1);
                        rowY += Draw.fontHeights[1];
                        Draw.drawString(graphics, 1, GameLoop.strings[84], x + 21, top + rowY, -1, 20, -1);
                        Draw.drawString(graphics, 1, String.valueOf(RaceView.bestScore[track]),
                                x + 15 + 210 - 26 - 6, top + rowY, -1, 24, -1);
                        // A tick sprite marks the header when all missions are collected, and the
                        // body when the best score reaches the target.
                        if (collectedOnTrack(selectedStage, selectedSide) == trickCount) {
                            Draw.drawSprite(49, x + 212, top + statsHeaderHeight / 2, 0, 0);
                        }
                        if (RaceView.bestScore[track] >= RaceView.targetScore[track]) {
                            Draw.drawSprite(49, x + 212, top + statsHeaderHeight + statsBodyHeight / 2, 0, 0);
                        }
                        // The grey outline, header line and divider are drawn after the text so
                        // that they stay on top.
                        graphics.setColor(0x808080);
                        graphics.drawRect(x + 15, top, 209, statsHeight - 1);
                        graphics.fillRect(x + 15, top + statsHeaderHeight, 210, 1);
                        graphics.fillRect(x + 15 + 210 - 26, top, 1, statsHeight);
                    }
                }
                // The start confirmation strip: a title line above and two options at x 80 and
                // 160, with blinking arrows around the option that flipPending points at.
                if (stageState == 3) {
                    graphics.setColor(0);
                    graphics.fillRect(0, footerY - Draw.fontHeights[0], 240, Draw.fontHeights[0] << 1);
                    Draw.drawString(graphics, 0, GameLoop.strings[227], 120, footerY - (Draw.fontBaselines[1] >> 2), -1,
                            65, -1);
                    Draw.drawString(graphics, 0, GameLoop.strings[43], 80, footerY + (Draw.fontBaselines[1] >> 2), -1,
                            17, -1);
                    Draw.drawString(graphics, 0, GameLoop.strings[42], 160, footerY + (Draw.fontBaselines[1] >> 2), -1,
                            17, -1);
                    int cursorX = flipPending ? 160 : 80;
                    if (GameLoop.loopCount % 6 >= 2) {
                        Draw.drawSprite(14, cursorX - 30,
                                footerY + (Draw.fontBaselines[0] >> 1) + (Draw.fontBaselines[1] >> 2), 0, 0);
                        Draw.drawSprite(15, cursorX + 30,
                                footerY + (Draw.fontBaselines[0] >> 1) + (Draw.fontBaselines[1] >> 2), 0, 0);
                    }
                }
                // The header keeps scrolling between stageState changes.
                scrollPhase += 2;
                // Only career mode shows the footer on the selection panel. The other modes show
                // it once the map is open.
                if (stageState == 0 && GameLoop.state != 5) {
                    break;
                }
                drawFooter(graphics);
                return;
            case 10:
                drawBackground(graphics);
                drawStageShapes(graphics);
                drawDecor();
                // With the cheat on, the help screen shows a fixed notice instead of its pages.
                if (!cheatEnabled) {
                    // Text waits six ticks so that the layout shapes appear first.
                    if (screenTicks >= 6) {
                        Draw.drawParagraph(graphics, pageTexts[pageIndex], textMap, 120, pageTextX, 226, 1, -1,
                                pageTextScale, 3, false);
                    }
                    // The page counter sits on the bottom edge, and the arrows blink (shown 8 of
                    // every 10 frames) just above it.
                    Draw.drawString(graphics, 0, new StringBuffer().append(pageIndex + 1).append("/")
                            .append(pageTexts.length).toString(), 120, 320, -1, 65, -1);
                    if (GameLoop.loopCount % 10 < 8) {
                        Draw.drawSprite(14, 90, 319 - Draw.frames[14][6], 0, 0);
                        Draw.drawSprite(15, 150, 319 - Draw.frames[14][6], 0, 0);
                        return;
                    }
                    break;
                }
                Draw.drawString(graphics, 1, "CHEAT ON!!!", 120, 160 - Draw.fontHeights[1], -1, 3, -1);
                Draw.drawString(graphics, 1, "-Skip mountain: # in career mode", 120, 160, -1, 3, -1);
                Draw.drawString(graphics, 1, "-All tricks and costumes unlocked", 120, 160 + Draw.fontHeights[1], -1,
                        3, -1);
                return;
            case 11:
                drawBackground(graphics);
                drawStageShapes(graphics);
                drawDecor();
                Draw.drawString(graphics, 0, new StringBuffer().append(endingIndex + 1).append("/")
                        .append(endingTexts.length).toString(), 120, 320, -1, 65, -1);
                if (GameLoop.loopCount % 10 < 8) {
                    Draw.drawSprite(14, 90, 319 - Draw.frames[14][6], 0, 0);
                    Draw.drawSprite(15, 150, 319 - Draw.frames[14][6], 0, 0);
                }
                if (screenTicks >= 6) {
                    Draw.drawParagraph(graphics, endingTexts[endingIndex], textMap, 120, endingY, 226, 1, -1,
                            Draw.fontHeights[1] + 1, 17, false);
                    return;
                }
                break;
            case 12:
            case 13:
                drawBackground(graphics);
                drawStageShapes(graphics);
                drawDecor();
                drawDialog(graphics);
                return;
            case 14:
                drawBackground(graphics);
                drawStageShapes(graphics);
                // The character sprite waits until all layout shapes are shown.
                if (screenTicks > segmentCount) {
                    Draw.drawSprite(28 + nameIndex, 60, 180, 0, 3);
                }
                drawDecor();
                if (!editingName) {
                    // The three rows are two font-0 lines apart. The name row is two lines above
                    // the menu anchor and the confirm row two lines below it.
                    int labelX = menuPositions[14][0] - 13;
                    int y = menuPositions[14][1] - Draw.fontHeights[0] * 3;
                    String cursorText = "";
                    if (screenTicks > segmentCount) {
                        int rowY = y + Draw.fontHeights[0];
                        if (menuCursor == 0) {
                            cursorText = playerName;
                        }
                        // Rows other than the cursor row get 256 added to their draw flags.
                        Draw.drawString(graphics, 1, GameLoop.strings[147], labelX, rowY - 3, 0,
                                0x44 | (menuCursor == 0 ? 0 : 256), -1);
                        Draw.drawString(graphics, 1, playerName, labelX, rowY + 3, 0, 0x14 | (menuCursor == 0 ? 0 : 256),
                                -1);
                        rowY += Draw.fontHeights[0] << 1;
                        if (menuCursor == 1) {
                            cursorText = String.valueOf(nameSlotIndex + 1);
                        }
                        Draw.drawString(graphics, 1, GameLoop.strings[150], labelX, rowY - 3, 0,
                                0x44 | (menuCursor == 1 ? 0 : 256), -1);
                        Draw.drawString(graphics, 1, String.valueOf(nameSlotIndex + 1), labelX - 2, rowY + 3, 0,
                                0x14 | (menuCursor == 1 ? 0 : 256), -1);
                        rowY += Draw.fontHeights[0] << 1;
                        Draw.drawString(graphics, 1, !isTrial ? GameLoop.strings[149] : GameLoop.strings[148], labelX, rowY,
                                0, 6 | (menuCursor == 2 ? 0 : 256), -1);
                        // Arrows frame the value of the name or variant row, shown 3 of every 8
                        // frames. Their y is the anchor plus two font-0 lines times (cursor - 1),
                        // so row 0 is one step up and row 1 is on the anchor.
                        if (menuCursor != 2 && (GameLoop.loopCount & 7) <= 2) {
                            Draw.drawSprite(14, labelX - 4, menuPositions[14][1] + Draw.fontBaselines[0] / 2
                                    + (Draw.fontHeights[0] << 1) * (menuCursor - 1), 0, 0);
                            Draw.drawSprite(15, labelX + Draw.stringWidth(1, cursorText, 0), menuPositions[14][1]
                                    + Draw.fontBaselines[0] / 2 + (Draw.fontHeights[0] << 1) * (menuCursor - 1), 0, 0);
                        }
                    }
                    // The left soft key only appears with the confirm row selected: icon 4 in the
                    // full game and icon 1 in the trial.
                    if (menuCursor == 2) {
                        GameCanvas.leftIcon = !isTrial ? (byte) 4 : (byte) 1;
                    } else {
                        GameCanvas.leftIcon = 0;
                    }
                    // On the name row a blinking hint (string 163) is shown at the bottom left.
                    if (menuCursor == 0) {
                        Draw.drawString(graphics, 1, GameLoop.strings[163], 1, 318, 0,
                                0x44 | (GameLoop.loopCount % 4 < 2 ? 0 : 256), -1);
                    }
                    return;
                }
                if (editingName) {
                    graphics.setColor(0);
                    // The editor band is four font-0 lines tall around y 160, with an 8-pixel
                    // translucent shadow below.
                    graphics.fillRect(0, 160 - (Draw.fontHeights[0] << 1), 240, Draw.fontHeights[0] << 2);
                    applyOverlayColor();
                    graphics.fillRect(0, 160 + (Draw.fontHeights[0] << 1), 240, 8);
                    // The arrows above and below the edited letter vanish one frame in six. The
                    // letter at position i sits at x 37 + 21i, so position 8 is at 205.
                    if (GameLoop.loopCount % 6 != 1) {
                        Draw.drawSprite(16, 36 + 21 * nameCursor, 160 - nameRowOffset, 0, 0);
                    }
                    if (GameLoop.loopCount % 6 != 1) {
                        Draw.drawSprite(17, 36 + 21 * nameCursor, 160 + nameRowOffset, 0, 0);
                    }
                    graphics.setColor(0xFFFFFF);
                    // Each letter is underlined with the width of a font-0 "W".
                    int letterWidth = Draw.stringWidth(0, "W", 0);
                    for (int i = 0; i < 9; i++) {
                        Draw.drawString(graphics, 0, String.valueOf(nameAlphabet[nameLetters[i]]), 37 + i * 21, 160, 0,
                                3, -1);
                        graphics.fillRect(37 + i * 21 - letterWidth / 2, 160 + Draw.fontHeights[0] / 2 + 1, letterWidth, 1);
                    }
                    return;
                }
                break;
            case 16:
            case 17:
            case 18:
            case 19:
                drawBackground(graphics);
                drawStageShapes(graphics);
                drawDecor();
                // The list waits six ticks for the layout to appear.
                if (screenTicks >= 6) {
                    drawInfoList(graphics);
                }
                // The unlock screen adds a completion line. levelRank counts out of 5, so rank 3
                // shows 60.
                if (GameLoop.state == 19) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 320 - Draw.fontHeights[1], 240, Draw.fontHeights[1]);
                    if (selectedTrack != 0) {
                        Draw.drawString(graphics, 1, new StringBuffer().append(RaceView.levelRank * 100 / 5)
                                .append(GameLoop.strings[106]).toString(), 120, 317, -1, 321, -1);
                        return;
                    }
                    Draw.drawString(graphics, 1, new StringBuffer().append(RaceView.levelRank * 100 / 5)
                            .append(GameLoop.strings[106]).toString(), 120, 320, -1, 321, -1);
                    return;
                }
                break;
            case 20:
            case 21:
            case 22:
                drawBackground(graphics);
                drawStageShapes(graphics);
                drawDecor();
                drawBox(graphics);
                return;
            case 25:
                drawBackground(graphics);
                drawStageShapes(graphics);
                drawMenu(graphics);
                drawDecor();
                drawFooter(graphics);
                return;
            case 26:
            case 29:
                drawBackground(graphics);
                drawStageShapes(graphics);
                drawDecor();
                drawDialog(graphics);
                drawFooter(graphics);
                return;
            case 27:
            case 30:
                drawBackground(graphics);
                drawStageShapes(graphics);
                Draw.drawString(graphics, 0, ScoreForm.connectionStatus == -1 ? GameLoop.strings[205]
                        : GameLoop.state == 30 ? GameLoop.strings[204] : GameLoop.strings[213], 120, 159, 0, 65, -1);
                if (GameLoop.stateTicks % 20 < 12) {
                    Draw.drawString(graphics, 1, GameLoop.strings[206], 120, 161, 0, 17, -1);
                }
                drawFooter(graphics);
                return;
            case 28: {
                drawBackground(graphics);
                drawStageShapes(graphics);
                String score = String.valueOf(totalBestScore());
                // Ten score rows from the session table, one font-0 line apart starting at the
                // third line. The row that matches the player's name and total best score blinks
                // by adding 256 to its flags on 2 of every 4 frames.
                for (int row = 0; row < 10; row++) {
                    boolean highlight = false;
                    String name = ScoreForm.table[row][1];
                    String value = ScoreForm.table[row][2];
                    if (name.equals(playerName) && value.equals(score)) {
                        highlight = true;
                    }
                    Draw.drawString(graphics, 0, ScoreForm.table[row][0], 26, (row + 3) * Draw.fontHeights[0], 0,
                            10, -1);
                    Draw.drawString(graphics, 1, new StringBuffer().append(" ").append(name).toString(), 26,
                            (row + 3) * Draw.fontHeights[0], 0,
                            6 | (highlight && GameLoop.loopCount % 4 < 2 ? 256 : 0), -1);
                    Draw.drawString(graphics, 0, value, 225, (row + 3) * Draw.fontHeights[0], 0, 10, -1);
                    // Stops after the row whose y plus two lines would pass 320. With a font-0
                    // height of 30 that is row 6, drawn at y 270.
                    if ((row + 5) * Draw.fontHeights[0] > 320) {
                        break;
                    }
                }
                drawFooter(graphics);
                return;
            }
            case 31:
            case 32:
                drawBackground(graphics);
                drawStageShapes(graphics);
                // The failure title blinks (shown 6 of every 10 ticks) above a steady detail line.
                if (GameLoop.stateTicks % 10 < 6) {
                    Draw.drawString(graphics, 0, GameLoop.strings[failTitleIndex], 120, 158, 0, 65, -1);
                }
                Draw.drawString(graphics, 1, GameLoop.strings[failDetailIndex], 120, 162, 0, 17, -1);
                drawFooter(graphics);
                break;
            case 99:
                return;
            default:
                break;
        }
    }

    /**
     * Fades the background through paletteStops, taking 80 frames per stop. On the frame after the
     * timer passes 80 it takes the current stop as the start, moves to the next stop (wrapping
     * after the ninth) and restarts the timer. In between it interpolates linearly: halfway from
     * {0, 80, 150} to {40, 40, 150} gives {20, 60, 150}.
     */
    static void updateBackgroundColor() {
        if (++pulseTimer > 80) {
            fromR = paletteStops[paletteIndex][0];
            fromG = paletteStops[paletteIndex][1];
            fromB = paletteStops[paletteIndex][2];
            if (++paletteIndex >= paletteStops.length) {
                paletteIndex = 0;
            }
            toR = paletteStops[paletteIndex][0];
            toG = paletteStops[paletteIndex][1];
            toB = paletteStops[paletteIndex][2];
            pulseTimer = 0;
            return;
        }
        if (pulseTimer < 80) {
            bgR = (short) (fromR + (toR - fromR) * pulseTimer / 80);
            bgG = (short) (fromG + (toG - fromG) * pulseTimer / 80);
            bgB = (short) (fromB + (toB - fromB) * pulseTimer / 80);
        }
    }

    /**
     * Builds the translucent shadow colour from the current background and makes it the current
     * direct-graphics colour for the fills that follow. For a background of {0, 80, 150} the value
     * is 0x80377DCD. Background channels never go above 150, so no channel becomes negative.
     */
    static void applyOverlayColor() {
        // half-transparent; each channel is 205 less the background's, with red and blue swapped
        overlayColor = 0x80000000 | 205 - bgB << 16 | 205 - bgG << 8 | 205 - bgR;
        Draw.directGraphics.setARGBColor(overlayColor);
    }

    private static void drawBackground(Graphics graphics) {
        updateBackgroundColor();
        // Draws the gradient as bands that each get brighter by bandStep. Each band is 320 /
        // bandCount + 1 pixels tall so that rounding leaves no gap.
        for (int i = 0; i < bandCount; i++) {
            graphics.setColor(bgR + i * bandStep, bgG + i * bandStep, bgB + i * bandStep);
            graphics.fillRect(0, i * (320 / bandCount + 1), 240, 320 / bandCount + 1);
        }
        // A disc of the base colour, 80 pixels wide and centred on (223, 320), is the hub of the
        // rays.
        graphics.setColor(bgR, bgG, bgB);
        graphics.fillRoundRect(183, 280, 80, 80, 80, 80);
        // The rays rotate through 40 phases, so the pattern repeats every 40 frames.
        int phase = GameLoop.loopCount % 40;
        int raysDrawn = 0;
        // Up to ten triangles, 40 table steps apart and 20 steps wide, each with a corner at the
        // hub. Far points come from Draw.sinTable scaled by 320 in 16-bit fixed point, read 127
        // entries ahead for x.
        for (int angle = 120; angle < 520; angle += 40) {
            graphics.fillTriangle(223, 320, 320 * Draw.sinTable[(angle + phase + 127) % 512] >> 16,
                    320 * Draw.sinTable[(angle + phase) % 512] >> 16, 320 * Draw.sinTable[(angle + phase + 20 + 127) % 512] >> 16,
                    320 * Draw.sinTable[(angle + phase + 20) % 512] >> 16);
            // The ray count grows with the screen age: s + 2 rays on tick s, so all ten show from
            // tick 8.
            if (raysDrawn++ > screenTicks) {
                break;
            }
        }
        graphics.setColor(0);
        graphics.fillRoundRect(-10, -5, -10, -5, 5, 5);
        // Each interval one free slot, if any, gets a particle at a random x from 0 to 239,
        // starting 32 pixels above the top.
        if (++particleTimer > particleInterval) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i][0] == 0) {
                    particles[i][0] = Math.abs(random.nextInt() % 240);
                    particles[i][1] = -32;
                    break;
                }
            }
            particleTimer = 0;
        }
        // Particles do not move or draw on the splash screen, but they can still be spawned there.
        if (GameLoop.state > 0) {
            for (int i = 0; i < particles.length; i++) {
                if (particles[i][0] != 0) {
                    particles[i][1] += 2;
                    Draw.drawSprite(18 + i % 2, particles[i][0], particles[i][1], 0, 0);
                    // A particle falls 2 pixels per frame, alternates between sprites 18 and 19 by
                    // slot, and frees its slot once below y 320.
                    if (particles[i][1] > 320) {
                        particles[i][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Draws the current screen's decor sprites with a wobble from the sine tables. Each sprite has
     * its own phase, 10 frames apart.
     */
    private static void drawDecor() {
        animFrame++;
        if (stageDecor[stageFrame] != null) {
            for (int i = 0; i < stageDecor[stageFrame].length; i++) {
                // Decor sprite i appears on tick segmentCount + i. It uses sprite 21 on that one
                // tick and sprite 20 after.
                if (screenTicks >= segmentCount + i) {
                    Draw.drawSprite(screenTicks == segmentCount + i ? 21 : 20,
                            stageDecor[stageFrame][i][0] + sinTableX[(animFrame + i * 10) % (sinTableX.length - 1)],
                            stageDecor[stageFrame][i][1] + sinTableY[(animFrame + i * 10) % (sinTableY.length - 1)],
                            0, 0);
                }
            }
        }
    }

    /**
     * Draws the current area's layout. Shape k appears once screenTicks passes k, so shapes build
     * up one per frame. Shadows for flagged shapes are drawn first in the translucent colour,
     * shifted 8 pixels down, and the solid shapes follow in their own colours. It then draws the
     * screen title after nine ticks.
     */
    private static void drawStageShapes(Graphics graphics) {
        if (stageShapes[stageArea] != null) {
            // shadows first, then the shapes themselves
            for (int i = 0; i < stageShapes[stageArea].length; i += 3) {
                // Shadow rules by type: 0 is a rounded rectangle moved down 8, 1 is an 8-pixel
                // strip just below the rectangle, and 2 is the triangle moved down 8.
                if (screenTicks > i / 3 && stageShapes[stageArea][i][2] == 1) {
                    applyOverlayColor();
                    if (stageShapes[stageArea][i][0] == 0) {
                        graphics.fillRoundRect(stageShapes[stageArea][i + 1][0], stageShapes[stageArea][i + 2][0] + 8,
                                stageShapes[stageArea][i + 1][1], stageShapes[stageArea][i + 2][1],
                                stageShapes[stageArea][i + 2][0], stageShapes[stageArea][i + 2][1]);
                    } else if (stageShapes[stageArea][i][0] == 1) {
                        graphics.fillRect(stageShapes[stageArea][i + 1][0],
                                stageShapes[stageArea][i + 2][0] + stageShapes[stageArea][i + 2][1],
                                stageShapes[stageArea][i + 1][1], 8);
                    } else if (stageShapes[stageArea][i][0] == 2) {
                        Draw.fillTriangle(graphics, stageShapes[stageArea][i + 1][0],
                                stageShapes[stageArea][i + 2][0] + 8, stageShapes[stageArea][i + 1][1],
                                stageShapes[stageArea][i + 2][1] + 8, stageShapes[stageArea][i + 1][2],
                                stageShapes[stageArea][i + 2][2] + 8);
                    }
                }
            }
            // Type 1 uses x, y, width and height from the x and y rows. Type 2 uses the three
            // corners (x[k], y[k]).
            for (int i = 0; i < stageShapes[stageArea].length; i += 3) {
                if (screenTicks > i / 3) {
                    graphics.setColor(stageShapes[stageArea][i][1]);
                    if (stageShapes[stageArea][i][0] == 1) {
                        graphics.fillRect(stageShapes[stageArea][i + 1][0], stageShapes[stageArea][i + 2][0],
                                stageShapes[stageArea][i + 1][1], stageShapes[stageArea][i + 2][1]);
                    } else if (stageShapes[stageArea][i][0] == 2) {
                        Draw.fillTriangle(graphics, stageShapes[stageArea][i + 1][0], stageShapes[stageArea][i + 2][0],
                                stageShapes[stageArea][i + 1][1], stageShapes[stageArea][i + 2][1],
                                stageShapes[stageArea][i + 1][2], stageShapes[stageArea][i + 2][2]);
                    } else if (stageShapes[stageArea][i][0] == 0) {
                        graphics.fillRoundRect(stageShapes[stageArea][i + 1][0], stageShapes[stageArea][i + 2][0],
                                stageShapes[stageArea][i + 1][1], stageShapes[stageArea][i + 2][1],
                                stageShapes[stageArea][i + 2][0], stageShapes[stageArea][i + 2][1]);
                        graphics.setColor(0);
                        graphics.fillRoundRect(-10, -5, -10, -5, 5, 5);
                    }
                }
            }
        }
        if (screenLabelKeys[GameLoop.state] != -1 && screenTicks >= 9) {
            // Stage-select titles are raised by half the font-1 baseline.
            if (GameLoop.state == 5 || GameLoop.state == 7 || GameLoop.state == 6) {
                Draw.drawString(graphics, 0, GameLoop.strings[screenLabelKeys[GameLoop.state]].toUpperCase(), 120,
                        titleY + (rowSpan >> 1) - 10 - (Draw.fontBaselines[1] >> 1), -1, 3, -1);
                return;
            }
            Draw.drawString(graphics, 0, GameLoop.strings[screenLabelKeys[GameLoop.state]].toUpperCase(), 120,
                    titleY + (rowSpan >> 1) - 10, -1, 3, -1);
        }
    }

    /**
     * The menu only shows on screens with a layout, after all of its shapes are drawn.
     */
    private static void drawMenu(Graphics graphics) {
        if (stageShapes[stageArea] != null && screenTicks > segmentCount) {
            SpriteMenu.draw(graphics);
        }
    }

    /**
     * Handles keys for the current screen once its layout has finished appearing and nothing is
     * easing. Key 6 first goes through screenAdvance. Each case then reads its own keys, often
     * through SpriteMenu, and switches screens with GameLoop.setState().
     */
    static void handleInput() {
        if (screenTicks > segmentCount && !isMoving) {
            if (screenAdvance[GameLoop.state] != -1 && GameCanvas.takeKey((byte) 6, true)) {
                GameLoop.setState(screenAdvance[GameLoop.state]);
                return;
            }
            switch (GameLoop.state) {
                // Picking a track on screen 1 saves the choice and goes to screen 2.
                case 1:
                    SpriteMenu.update();
                    if (SpriteMenu.selected) {
                        selectedTrack = SpriteMenu.selectedIndex;
                        Config.loadSection((byte) 1);
                        GameLoop.setState(2);
                        Config.save(2);
                        return;
                    }
                    break;
                case 2:
                    SpriteMenu.update();
                    SpriteMenu.update();
                    if (SpriteMenu.selected) {
                        // Choosing the first item on screen 2 turns sound off, and any other item
                        // turns it on.
                        Manager.enabled = SpriteMenu.selectedIndex != 0;
                        if (menuItemIds[SpriteMenu.selectedIndex] != -1) {
                            GameLoop.setState(menuItemIds[SpriteMenu.selectedIndex]);
                            return;
                        }
                    }
                    break;
                case 3:
                    SpriteMenu.update();
                    if (SpriteMenu.selected && menuItemIds[SpriteMenu.selectedIndex] != -1) {
                        GameLoop.setState(menuItemIds[SpriteMenu.selectedIndex]);
                        return;
                    }
                    break;
                case 4:
                    SpriteMenu.update();
                    if (SpriteMenu.selected && menuItemIds[SpriteMenu.selectedIndex] != -1) {
                        // Career start (item id 5) goes straight to stage select after the first
                        // intro or in the trial. Otherwise it goes through name entry first.
                        if (menuItemIds[SpriteMenu.selectedIndex] == 5) {
                            if (showMenuHint || isTrial) {
                                GameLoop.setState(5);
                                return;
                            }
                            GameLoop.setState(14);
                            return;
                        }
                        GameLoop.setState(menuItemIds[SpriteMenu.selectedIndex]);
                        return;
                    }
                    break;
                case 5:
                case 6:
                case 7:
                    if (GameCanvas.takeKey((byte) 6, true)) {
                        // Key 6 steps back one stageState: from the panel to the main menu, from
                        // the map to the panel (the map slides out to -240), from the stats panel
                        // or confirmation to the map (the confirmation keeps its cursor on start),
                        // and from higher states one step down.
                        switch (stageState) {
                            case 0:
                                //----- Exit stage menu back to main menu -----
                                GameLoop.setState(3);
                                break;
                            case 1:
                                //----- Back to select panel from map -----
                                stageState = 0;
                                scrollPhase = 0;
                                titleTargetX = menuCenterX;
                                subtitleTargetX = 120;
                                ghostTargetX = panelGhostOffset;
                                panelOffset = 0;
                                panelOffsetTarget = -240;
                                break;
                            case 2:
                                stageState = 1;
                                scrollPhase = 0;
                                if (GameLoop.state == 6) {
                                    setFooterText(new StringBuffer().append(GameLoop.strings[224])
                                            .append(RaceView.freeRideBest[selectedStage][selectedSide]).toString());
                                }
                                if (GameLoop.state == 7) {
                                    if (RaceView.starRatings[(selectedStage << 1) + selectedSide] == 0) {
                                        setFooterText(new StringBuffer().append(GameLoop.strings[228]).append(" -")
                                                .toString());
                                    } else {
                                        setFooterText(new StringBuffer().append(GameLoop.strings[228])
                                                .append(RaceView.starRatings[(selectedStage << 1) + selectedSide])
                                                .toString());
                                    }
                                }
                                slideTargetX = 240;
                                break;
                            case 3:
                                stageState = 1;
                                scrollPhase = 0;
                                flipPending = true;
                                if (GameLoop.state == 6) {
                                    setFooterText(new StringBuffer().append(GameLoop.strings[224])
                                            .append(RaceView.freeRideBest[selectedStage][selectedSide]).toString());
                                }
                                if (GameLoop.state == 7) {
                                    if (RaceView.starRatings[(selectedStage << 1) + selectedSide] == 0) {
                                        setFooterText(new StringBuffer().append(GameLoop.strings[228]).append(" -")
                                                .toString());
                                        break;
                                    }
                                    setFooterText(new StringBuffer().append(GameLoop.strings[228])
                                            .append(RaceView.starRatings[(selectedStage << 1) + selectedSide])
                                            .toString());
                                }
                                break;
                            default:
                                stageState--;
                                scrollPhase = 0;
                                break;
                        }
                    }
                    // On the selection panel, keys 2 and 3 cycle through the unlocked stages 0 to
                    // stageIndex. With stageIndex 1, key 2 on stage 0 gives (0 - 1 + 2) % 2 = 1.
                    if (stageState == 0) {
                        if (GameCanvas.takeKey((byte) 2, true) && !suppressInput) {
                            selectedStage = (selectedStage - 1 + (RaceView.stageIndex + 1))
                                    % (RaceView.stageIndex + 1);
                            return;
                        }
                        if (GameCanvas.takeKey((byte) 3, true) && !suppressInput) {
                            selectedStage = (selectedStage + 1 + (RaceView.stageIndex + 1))
                                    % (RaceView.stageIndex + 1);
                            return;
                        }
                        if (GameCanvas.takeKey((byte) 6, true)) {
                            GameLoop.setState(4);
                            return;
                        }
                        break;
                    }
                    //----- Select side (left/right) and point on the map -----
                    if (stageState == 1) {
                        // On the map, keys 2 and 3 pick side 0 or 1 and move the marker to the
                        // same point index on that side. The footer is refreshed for modes 6 and
                        // 7.
                        if (GameCanvas.takeKey((byte) 2, true)) {
                            selectedSide = 0;
                            targetMarkerX = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][0];
                            targetMarkerY = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][1];
                            if (GameLoop.state == 6) {
                                setFooterText(new StringBuffer().append(GameLoop.strings[224])
                                        .append(RaceView.freeRideBest[selectedStage][selectedSide]).toString());
                            }
                            if (GameLoop.state == 7) {
                                if (RaceView.starRatings[(selectedStage << 1) + selectedSide] == 0) {
                                    setFooterText(new StringBuffer().append(GameLoop.strings[228]).append(" -")
                                            .toString());
                                    return;
                                }
                                setFooterText(new StringBuffer().append(GameLoop.strings[228])
                                        .append(RaceView.starRatings[(selectedStage << 1) + selectedSide]).toString());
                                return;
                            }
                            break;
                        }
                        if (GameCanvas.takeKey((byte) 3, true)) {
                            selectedSide = 1;
                            targetMarkerX = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][0];
                            targetMarkerY = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][1];
                            if (GameLoop.state == 6) {
                                setFooterText(new StringBuffer().append(GameLoop.strings[224])
                                        .append(RaceView.freeRideBest[selectedStage][selectedSide]).toString());
                            }
                            if (GameLoop.state == 7) {
                                if (RaceView.starRatings[(selectedStage << 1) + selectedSide] == 0) {
                                    setFooterText(new StringBuffer().append(GameLoop.strings[228]).append(" -")
                                            .toString());
                                    return;
                                }
                                setFooterText(new StringBuffer().append(GameLoop.strings[228])
                                        .append(RaceView.starRatings[(selectedStage << 1) + selectedSide]).toString());
                                return;
                            }
                            break;
                        }
                        // Keys 0 and 1 move along the side's path, from point 0 up to the
                        // second-to-last point.
                        if (GameCanvas.takeKey((byte) 0, true)) {
                            if (selectedPointIndex > 0) {
                                selectedPointIndex--;
                                targetMarkerX = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][0];
                                targetMarkerY = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][1];
                                return;
                            }
                            break;
                        }
                        if (GameCanvas.takeKey((byte) 1, true)) {
                            if (selectedPointIndex < stageSlotPoints[selectedStage][selectedSide].length - 2) {
                                selectedPointIndex++;
                                targetMarkerX = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][0];
                                targetMarkerY = stageSlotPoints[selectedStage][selectedSide][selectedPointIndex][1];
                                return;
                            }
                            break;
                        }
                        if (!GameCanvas.takeKey((byte) 5, true) && !GameCanvas.takeKey((byte) 4, true)) {
                            break;
                        }
                        // Confirming on the map opens the stats panel in career mode. The other
                        // modes go straight to the start confirmation, which slides in with the
                        // cursor on start.
                        if (GameLoop.state != 6 && GameLoop.state != 7) {
                            //----- Show detail panel -----
                            stageState = 2;
                            scrollPhase = 0;
                            slideX = 240;
                            slideTargetX = 0;
                            return;
                        }
                        stageState = 3;
                        slideX = 0;
                        slideTargetX = -240;
                        flipPending = true;
                        return;
                    }
                    if (stageState == 2) {
                        if (!GameCanvas.takeKey((byte) 5, true) && !GameCanvas.takeKey((byte) 4, true)) {
                            break;
                        }
                        // Confirming on the stats panel opens the start confirmation with the
                        // cursor on start.
                        stageState = 3;
                        slideX = 0;
                        slideTargetX = -240;
                        flipPending = true;
                        return;
                    }
                    //----- Start confirmation -----
                    if (stageState == 3) {
                        // Keys 2 and 3 switch the cursor between the two options.
                        if (!GameCanvas.takeKey((byte) 2, true) && !GameCanvas.takeKey((byte) 3, true)) {
                            if (!GameCanvas.takeKey((byte) 5, true) && !GameCanvas.takeKey((byte) 4, true)) {
                                break;
                            }
                            // Confirming on start records the track id (stage * 2 + side) and
                            // enters state 117. The other option returns to the map.
                            if (flipPending) {
                                RaceView.trackIndex = (selectedStage << 1) + selectedSide;
                                GameLoop.setState(117);
                                return;
                            }
                            stageState = 1;
                            scrollPhase = 0;
                            return;
                        }
                        flipPending = !flipPending;
                        return;
                    }
                    break;
                case 8:
                    SpriteMenu.update();
                    if (SpriteMenu.selected) {
                        // Items without a target screen clear the selection and stay.
                        if (screenSpriteIds[GameLoop.state][SpriteMenu.selectedIndex] == -1) {
                            SpriteMenu.selected = false;
                            return;
                        }
                        GameLoop.setState(screenSpriteIds[GameLoop.state][SpriteMenu.selectedIndex]);
                        return;
                    }
                    break;
                case 9:
                    SpriteMenu.update();
                    if (SpriteMenu.selected) {
                        // last item leaves the options menu
                        if (SpriteMenu.selectedIndex == menuItemCount - 1) {
                            GameLoop.setState(15);
                            return;
                        }
                        break;
                    }
                    // Toggling the sound item applies the new state at once. Switching it on
                    // restarts the music. Switching it off stops playback twice, 100 ms apart.
                    if (SpriteMenu.toggled) {
                        if (SpriteMenu.selectedIndex == 0) {
                            if (Manager.enabled = SpriteMenu.itemStates[0] != 0) {
                                Manager.enabled = true;
                                ensureMusic(GameLoop.state);
                                return;
                            }
                            Manager.stop();
                            try {
                                Thread.sleep(100L);
                            } catch (InterruptedException e) {
                            }
                            Manager.stop();
                            return;
                        }
                        // Switching vibration on gives a 150 ms pulse as feedback.
                        if (GameCanvas.vibraAllowed && SpriteMenu.selectedIndex == 1
                                && (GameCanvas.vibraOn = SpriteMenu.itemStates[1] == 0)) {
                            GameCanvas.vibrate(150);
                            return;
                        }
                    }
                    break;
                case 10:
                    if (cheatDebug) {
                        System.out.println("**********************Cheat Mode key");
                        // Each tick the expected key of cheatCode moves the progress forward. Any
                        // tick without it resets the progress to 0, so the sequence must be
                        // entered without gaps.
                        if (GameCanvas.takeKey((byte) 0, false) && cheatCode[cheatProgress] == 0
                                || GameCanvas.takeKey((byte) 1, false) && cheatCode[cheatProgress] == 1
                                || GameCanvas.takeKey((byte) 2, false) && cheatCode[cheatProgress] == 2
                                || GameCanvas.takeKey((byte) 3, false) && cheatCode[cheatProgress] == 3) {
                            cheatProgress++;
                        } else {
                            cheatProgress = 0;
                        }
                        System.out.println(new StringBuffer()
                                .append("***********************************ms_iCheatCorrectPresses:")
                                .append(cheatProgress).toString());
                        // Completing all twelve presses enables the cheat and resets the progress.
                        if (cheatProgress == cheatCode.length) {
                            enableCheat();
                            cheatProgress = 0;
                            System.out.println("***********************************CheatOn");
                            return;
                        }
                    }
                    break;
                case 12:
                case 13:
                    updateDialog();
                    return;
                case 14:
                    if (editingName) {
                        // In the editor, key 6 leaves without changes and keys 2 and 3 move the
                        // letter cursor, wrapping between 0 and 8.
                        if (!GameCanvas.takeKey((byte) 5, true) && !GameCanvas.takeKey((byte) 4, true)) {
                            if (GameCanvas.takeKey((byte) 6, true)) {
                                editingName = false;
                                return;
                            }
                            if (GameCanvas.takeKey((byte) 2, true)) {
                                if (--nameCursor < 0) {
                                    nameCursor = 8;
                                    return;
                                }
                                break;
                            }
                            if (GameCanvas.takeKey((byte) 3, true) && ++nameCursor > 8) {
                                nameCursor = 0;
                                return;
                            }
                            break;
                        }
                        // A name of nine blanks cannot be accepted, and the editor stays open.
                        if (allLettersBlank) {
                            return;
                        }
                        // Accepting rebuilds playerName from the nine alphabet indices.
                        char[] chars = new char[9];
                        for (int i = 0; i < 9; i++) {
                            chars[i] = nameAlphabet[nameLetters[i]];
                        }
                        playerName = new String(chars);
                        editingName = false;
                        return;
                    }
                    // Key 6 saves config entry 1 and returns to the main menu.
                    if (GameCanvas.takeKey((byte) 6, true)) {
                        GameLoop.setState(3);
                        Config.save(1);
                        return;
                    }
                    if (!GameCanvas.takeKey((byte) 4, true) && !GameCanvas.takeKey((byte) 5, true)) {
                        break;
                    }
                    // Confirming on the name row opens the editor on letter 0 and decodes the
                    // current name. The offset char - 64 maps 'A' to 1, and the four symbols are
                    // matched directly.
                    if (menuCursor == 0) {
                        editingName = true;
                        nameCursor = 0;
                        GameCanvas.leftIcon = 0;
                        GameCanvas.rightIcon = 2;
                        int i = 0;
                        try {
                            for (; i < 9; i++) {
                                nameLetters[i] = playerName.charAt(i) - 64;
                                if (playerName.charAt(i) == '?') {
                                    nameLetters[i] = 27;
                                }
                                if (playerName.charAt(i) == '!') {
                                    nameLetters[i] = 28;
                                }
                                if (playerName.charAt(i) == '-') {
                                    nameLetters[i] = 29;
                                }
                                if (playerName.charAt(i) == ' ') {
                                    nameLetters[i] = 0;
                                }
                            }
                        } catch (Exception e) {
                            // A name shorter than nine characters ends the decoding where it runs
                            // out. The remaining letters keep their previous values.
                            System.out.println(new StringBuffer().append("").append(e.toString()).toString());
                        }
                    }
                    // Confirming on the last row saves config entry 1, then opens the first intro
                    // box in the full game or returns to the main menu in the trial.
                    if (menuCursor == 2) {
                        GameLoop.setState(!isTrial ? 20 : 3);
                        Config.save(1);
                        return;
                    }
                    break;
                case 15:
                    SpriteMenu.update();
                    if (SpriteMenu.selected) {
                        selectedTrack = SpriteMenu.selectedIndex;
                        Config.loadSection((byte) 1);
                        GameLoop.setState(9);
                        return;
                    }
                    break;
                case 25:
                    SpriteMenu.update();
                    if (SpriteMenu.selected) {
                        // On the scores menu, items without a target clear the selection and stay.
                        if (screenSpriteIds[GameLoop.state][SpriteMenu.selectedIndex] != -1) {
                            GameLoop.setState(screenSpriteIds[GameLoop.state][SpriteMenu.selectedIndex]);
                            return;
                        }
                        SpriteMenu.selected = false;
                        return;
                    }
                    break;
                case 26:
                    updateDialog();
                    // Choosing the action fetches the score list (screen 27). The other option
                    // follows screenAdvance, back to the scores menu.
                    if (dialogReady) {
                        if (dialogChoice) {
                            GameLoop.setState(27);
                            return;
                        }
                        GameLoop.setState(screenAdvance[GameLoop.state]);
                        return;
                    }
                    break;
                case 29:
                    updateDialog();
                    // Choosing the action submits the score (screen 30). The other option goes
                    // back to the scores menu.
                    if (dialogReady) {
                        if (dialogChoice) {
                            GameLoop.setState(30);
                            return;
                        }
                        GameLoop.setState(screenAdvance[GameLoop.state]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sets up the info list area at (x, y) with the given height and value column offset, and
     * empties it. The fonts are fixed at 0 for labels and 1 for values. The row arrays are
     * allocated once, with room for 15 rows.
     */
    static void initInfoList(int x, int y, int valueX, int areaHeight, int labelFont, int valueFont) {
        menuTop = y;
        menuLeft = x;
        menuValueOffset = valueX;
        menuHeight = areaHeight;
        labelSlot = 0;
        valueSlot = 1;
        menuCount = 0;
        menuSelected = 0;
        rowHeight = Draw.fontHeights[0] + Draw.fontHeights[1];
        // Each row is one label line and one value line tall, and at most three rows show. For
        // example, 176 / 30 = 5, which is capped to 3.
        visibleRows = areaHeight / rowHeight > 3 ? 3 : areaHeight / rowHeight;
        menuTop = y;
        if (menuLabels == null) {
            menuLabels = new String[15];
        }
        if (menuValues == null) {
            menuValues = new String[15];
        }
    }

    /**
     * Appends one row. Callers must stay within the 15-row capacity.
     */
    private static void addInfoRow(String label, String value) {
        menuLabels[menuCount] = label;
        menuValues[menuCount] = value;
        menuCount++;
    }

    /**
     * Moves the top visible row. Key 0 stops at 0, and key 1 stops where the last rows fill the
     * view. With 5 rows and 3 visible, that stop is 2.
     */
    static void scrollInfoList() {
        if (GameCanvas.takeKey((byte) 0, true)) {
            if (--menuSelected < 0) {
                menuSelected = 0;
                return;
            }
        } else if (GameCanvas.takeKey((byte) 1, true) && ++menuSelected >= menuCount - visibleRows) {
            menuSelected = menuCount - visibleRows;
        }
    }

    /**
     * Draws the visible rows from menuSelected, centred vertically in the list area, with labels
     * at the left and values one label line lower at menuLeft + menuValueOffset. With a height of
     * 176 and rows 30 tall, the block starts 43 pixels down.
     */
    static void drawInfoList(Graphics graphics) {
        int row = menuSelected;
        int offset = (menuHeight - visibleRows * rowHeight) / 2;
        int y = menuTop + offset;
        for (int i = 0; i < visibleRows; i++) {
            Draw.drawString(graphics, labelSlot, menuLabels[row], menuLeft, y, -1, 20, -1);
            // Rows 5 and above get 256 added to their value flags. In the unlock list these are
            // the rows that depend on rank.
            Draw.drawString(graphics, valueSlot, menuValues[row], menuLeft + menuValueOffset,
                    y + Draw.fontHeights[labelSlot], -1, 0x18 | (row >= 5 ? 256 : 0), -1);
            y += rowHeight;
            row++;
        }
        // Blinking arrows show when rows are hidden above or below.
        if (GameLoop.loopCount % 6 >= 2) {
            if (menuSelected > 0) {
                Draw.drawSprite(16, menuLeft + menuValueOffset / 2, menuTop + 3, 0, 0);
            }
            if (menuSelected + visibleRows < menuCount) {
                Draw.drawSprite(17, menuLeft + menuValueOffset / 2, menuTop + menuHeight - 3, 0, 0);
            }
        }
    }

    /**
     * Resets the dialog to the unconfirmed first option and wraps its question to width 225. It
     * then sizes a band around centre y: 40 pixels above, the question lines, one font-1 line for
     * the options, and 40 below. For example, 2 lines of 16 with a font-1 height of 14 give a
     * height of 126 and, at centre 180, a top of 117.
     */
    static void initDialog(int y, int textId, int font, int flags, boolean flag, boolean dual) {
        dialogFont = font;
        dialogRows = 1;
        dialogReady = false;
        dialogChoice = false;
        dialogFlipped = false;
        textBuffer[0] = (short) textId;
        textMap[0] = 0;
        byte lines = Draw.wrapText(textBuffer, textMap, 225, font, -1);
        dialogWidth = 40 + Draw.fontHeights[font] * lines + Draw.fontHeights[1] + 40;
        // The option labels sit 20 pixels plus one option-font line above the band bottom: 117 +
        // 126 - 20 - 14 = 209 in the example.
        dialogTextY = (dialogX = y - dialogWidth / 2) + dialogWidth - 20 - Draw.fontHeights[dialogRows];
    }

    /**
     * Keys 2 and 3 flip the choice. Keys 4 and 5 confirm it, which the owning screen sees as
     * dialogReady.
     */
    static void updateDialog() {
        if (!GameCanvas.takeKey((byte) 2, true) && !GameCanvas.takeKey((byte) 3, true)) {
            if (GameCanvas.takeKey((byte) 4, true) || GameCanvas.takeKey((byte) 5, true)) {
                dialogReady = true;
            }
            return;
        }
        dialogChoice = !dialogChoice;
    }

    /**
     * Draws the band, the centred question and the two options at x 60 and 180, with blinking
     * arrows around one option. With dialogFlipped false the option at 180 is string 42, and
     * dialogChoice true puts the arrows there.
     */
    static void drawDialog(Graphics graphics) {
        drawBand(graphics, dialogX, dialogWidth);
        Draw.drawParagraph(graphics, textBuffer, textMap, 120, dialogX + 20 + (Draw.fontBaselines[1] >> 2), 225,
                dialogFont, -1, Draw.fontHeights[dialogFont], 17, false);
        boolean firstHighlighted = dialogFlipped && dialogChoice || !dialogFlipped && !dialogChoice;
        Draw.drawString(graphics, dialogRows, GameLoop.strings[dialogFlipped ? 42 : 43].toUpperCase(), 60,
                dialogTextY + Draw.fontBaselines[dialogRows], -1, 3 | (firstHighlighted ? 256 : 0), -1);
        boolean secondHighlighted = !firstHighlighted;
        Draw.drawString(graphics, dialogRows, GameLoop.strings[!dialogFlipped ? 42 : 43].toUpperCase(), 180,
                dialogTextY + Draw.fontBaselines[dialogRows], -1, 3 | (secondHighlighted ? 256 : 0), -1);
        if (GameLoop.loopCount % 6 >= 2) {
            Draw.drawSprite(14, 60 + (secondHighlighted ? 120 : 0) - 30, dialogTextY + Draw.fontBaselines[dialogRows], 0, 0);
            Draw.drawSprite(15, 60 + (secondHighlighted ? 120 : 0) + 30, dialogTextY + Draw.fontBaselines[dialogRows], 0, 0);
        }
    }

    /**
     * Draws a black band from y for height pixels with slanted ends. The translucent shadow is
     * drawn first, 8 pixels lower, so the black band covers all of it except the bottom edge.
     */
    static void drawBand(Graphics graphics, int y, int height) {
        applyOverlayColor();
        graphics.fillRect(0, y + 8, 352, height);
        // The bottom wedge slopes 10 pixels down toward the right edge and the top wedge slopes 20
        // pixels up.
        Draw.fillTriangle(graphics, 0, y + height + 8, 352, y + height + 10 + 8, 352, y + height + 8);
        graphics.setColor(0);
        Draw.fillTriangle(graphics, 0, y, 352, y - 20, 352, y);
        graphics.fillRect(0, y, 352, height);
        Draw.fillTriangle(graphics, 0, y + height, 352, y + height + 10, 352, y + height);
    }

    /**
     * Fills the unlock list: five rows that always show their value, four rows shown only when
     * levelRank is above their index, and a final row that needs levelRank 5. Locked rows show
     * string 105 instead of their value.
     */
    static void addUnlockRows() {
        for (int id = 0; id < 5; id++) {
            addInfoRow(GameLoop.strings[labelKeys[id][0]], GameLoop.strings[labelKeys[id][1]]);
        }
        for (int id = 0; id < 4; id++) {
            if (RaceView.levelRank > id) {
                addInfoRow(GameLoop.strings[labelKeys[id + 5][0]], GameLoop.strings[labelKeys[id + 5][1]]);
            } else {
                addInfoRow(GameLoop.strings[labelKeys[id + 5][0]], GameLoop.strings[105]);
            }
        }
        if (RaceView.levelRank > 4) {
            addInfoRow(GameLoop.strings[101], GameLoop.strings[102]);
            return;
        }
        addInfoRow(GameLoop.strings[101], GameLoop.strings[105]);
    }

    /**
     * Queues the images shared by the menus and stage select and recolours two of them. Callers
     * queue any extra images and then call Draw.flushLoads().
     */
    private static void loadStageImages() {
        Draw.request(new short[]{4, 5, 6, 8, 9, 10, 53, 40, 34});
        Draw.loadRecoloredImage(4, new byte[]{0, 1, -1});
        Draw.loadRecoloredImage(5, new byte[]{0, 1, -1});
    }

    /**
     * Draws the map panel for the selected stage at panelOffset: a dark translucent backdrop, the
     * stage map sprite, both paths as 2-pixel lines, a white and black border, and markers at the
     * path points.
     */
    private static void drawStageMap(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(panelOffset, panelTopY, 240, 123);
        Draw.fillTranslucent(graphics, panelOffset, panelTopY, 240, 123, 0x55111111);
        Draw.drawSprite(25 + selectedStage, panelOffset, panelTopY, 0, 0);
        for (int side = 0; side < 2; side++) {
            for (int j = 0; j < stageSlotPoints[selectedStage][side].length - 1; j++) {
                // Segments of the selected side cycle their colour through eight blend weights
                // from 0 to 224, set by ((loopCount + 6 - j) & 7) << 5. The colour runs along the
                // path as loopCount grows. The other side stays white.
                graphics.setColor(side == selectedSide
                        ? Draw.blend(0xFFFFFF, 0xFF0000, (GameLoop.loopCount + (6 - j) & 7) << 5) : 0xFFFFFF);
                // Each segment is drawn four times with 1-pixel offsets to make it 2 pixels thick.
                graphics.drawLine(stageSlotPoints[selectedStage][side][j][0] + panelOffset,
                        panelTopY + stageSlotPoints[selectedStage][side][j][1],
                        stageSlotPoints[selectedStage][side][j + 1][0] + panelOffset,
                        panelTopY + stageSlotPoints[selectedStage][side][j + 1][1]);
                graphics.drawLine(stageSlotPoints[selectedStage][side][j][0] + 1 + panelOffset,
                        panelTopY + stageSlotPoints[selectedStage][side][j][1],
                        stageSlotPoints[selectedStage][side][j + 1][0] + 1 + panelOffset,
                        panelTopY + stageSlotPoints[selectedStage][side][j + 1][1]);
                graphics.drawLine(stageSlotPoints[selectedStage][side][j][0] + panelOffset,
                        panelTopY + stageSlotPoints[selectedStage][side][j][1] + 1,
                        stageSlotPoints[selectedStage][side][j + 1][0] + panelOffset,
                        panelTopY + stageSlotPoints[selectedStage][side][j + 1][1] + 1);
                graphics.drawLine(stageSlotPoints[selectedStage][side][j][0] + 1 + panelOffset,
                        panelTopY + stageSlotPoints[selectedStage][side][j][1] + 1,
                        stageSlotPoints[selectedStage][side][j + 1][0] + 1 + panelOffset,
                        panelTopY + stageSlotPoints[selectedStage][side][j + 1][1] + 1);
            }
        }
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(panelOffset, panelTopY, 240, 1);
        graphics.fillRect(panelOffset, panelTopY + 123 - 1, 240, 1);
        graphics.setColor(0);
        graphics.fillRect(panelOffset, panelTopY + 1, 240, 1);
        graphics.fillRect(panelOffset, panelTopY + 123 - 2, 240, 1);
        for (int k = 0; k < 2; k++) {
            for (int point = 0; point < stageSlotPoints[selectedStage][k].length; point++) {
                // Point 0 gets a star when the track is done: rating 1 in mode 7, otherwise a best
                // score at or above the target. Side 1 also needs unlockedFlags for the stage to
                // be non-zero. Otherwise point 0 shows sprite 46.
                if (point == 0) {
                    boolean starred = false;
                    if (GameLoop.state == 7) {
                        if (RaceView.starRatings[(selectedStage << 1) + k] == 1) {
                            starred = true;
                        }
                    } else if (RaceView.bestScore[(selectedStage << 1) + k]
                            >= RaceView.targetScore[(selectedStage << 1) + k]) {
                        starred = true;
                        if (k == 1 && RaceView.unlockedFlags[selectedStage] == 0) {
                            starred = false;
                        }
                    }
                    // The star is drawn first in black, one pixel down and right, as a shadow.
                    if (starred) {
                        Draw.drawStar(graphics, stageSlotPoints[selectedStage][k][point][0] + panelOffset + 1,
                                panelTopY + stageSlotPoints[selectedStage][k][point][1] + 1, 15, 7, 5,
                                GameLoop.loopCount, 0);
                        Draw.drawStar(graphics, stageSlotPoints[selectedStage][k][point][0] + panelOffset,
                                panelTopY + stageSlotPoints[selectedStage][k][point][1], 15, 7, 5, GameLoop.loopCount,
                                0xFFFF00);
                    } else {
                        Draw.drawSprite(46, stageSlotPoints[selectedStage][k][point][0] + panelOffset,
                                panelTopY + stageSlotPoints[selectedStage][k][point][1], 0, 0);
                    }
                } else if (point != stageSlotPoints[selectedStage][k].length - 1 && GameLoop.state == 5) {
                    if (RaceView.missionDone[(selectedStage << 1) + k][point - 1]) {
                        Draw.drawSprite(45, stageSlotPoints[selectedStage][k][point][0] + panelOffset,
                                panelTopY + stageSlotPoints[selectedStage][k][point][1], 0, 0);
                    } else {
                        Draw.drawSprite(44, stageSlotPoints[selectedStage][k][point][0] + panelOffset,
                                panelTopY + stageSlotPoints[selectedStage][k][point][1], 0, 0);
                    }
                }
            }
        }
    }

    /**
     * Starts showing box id on its first page. It clears the wrap map and sizes the box for its
     * longest page. Because the revealed offset starts at the full height, drawBox() grows the box
     * from nothing.
     */
    private static void openBox(int id) {
        for (int i = 0; i < textMap.length; i++) {
            textMap[i] = 0;
        }
        boxClosing = true;
        boxOpening = false;
        currentBoxIndex = id;
        boxPage = 0;
        layoutBox(id, true);
        boxSlideOffset = boxHeight;
    }

    /**
     * Sizes the box and places the current page's text. On the first call every page is wrapped to
     * find the tallest, and the box is centred below the title strip. Later calls only re-wrap the
     * current page. Lines are one font-1 height minus 2 apart.
     */
    private static void layoutBox(int id, boolean first) {
        int maxLines = -1;
        if (first) {
            // size the box for the longest page
            for (int k = boxFrames[id].length - 1; k >= 0; k--) {
                if ((boxLines = Draw.wrapText(boxFrames[id][k], textMap, boxFont, 1, -1)) > maxLines) {
                    maxLines = boxLines;
                }
            }
            // With a font-1 height of 14, five lines need 5 * 12 + 2 = 62 pixels. A shorter block
            // is padded up to boxMinWidth and centred in it.
            if ((boxTextWidth = maxLines * (Draw.fontHeights[1] - 2) + 2) < boxMinWidth) {
                boxHeight = boxMinWidth;
                boxPadY = (boxMinWidth - boxTextWidth) / 2;
            } else {
                boxHeight = boxTextWidth;
                boxPadY = 0;
            }
            // Adds a 15-pixel margin above and below, then centres the box in the area below the
            // title strip. With rowSpan 30 and a height of 92, the top is 40 + (280 - 92) / 2 =
            // 134 and the centre is 180.
            boxHeight += 30;
            boxY = (boxX = 10 + rowSpan + (320 - (10 + rowSpan) - boxHeight) / 2) + boxHeight / 2;
            boxRevealX = 240;
        } else {
            boxLines = Draw.wrapText(boxFrames[id][boxPage], textMap, boxFont, 1, -1);
        }
        int lineHeight = boxLines * (Draw.fontHeights[1] - 2) + 2;
        // Centres a shorter page inside the tallest page's block. A three-line page (38 pixels) in
        // a 62-pixel block starts 12 pixels lower.
        boxTextY = boxX + 15 + boxPadY + (boxTextWidth - lineHeight) / 2;
    }

    /**
     * Draws the box and moves its three phases forward. While growing in, the shown height rises
     * as the hidden offset shrinks to 7/8 per speed step. While shown, the portrait and text slide
     * in as boxRevealX halves to 0. While leaving, boxRevealX doubles up to 240, and from 120 on
     * the height shrinks to 7/8 per step until update() sees 0.
     */
    private static void drawBox(Graphics graphics) {
        int height = boxHeight;
        int centerY;
        if (boxClosing) {
            height = boxHeight - boxSlideOffset;
            for (int j = 0; j < GameLoop.speed; j++) {
                // Integer 7/8 steps always reach 0: 92 goes 80, 70, 61 and so on down to 1, then
                // 0.
                boxSlideOffset = boxSlideOffset * 7 / 8;
            }
            if (boxSlideOffset <= 0) {
                boxClosing = false;
            }
            centerY = boxY + height / 2;
        } else if (boxOpening) {
            height = boxHeight;
            if (boxRevealX >= 120) {
                for (int j = 0; j < GameLoop.speed; j++) {
                    boxHeight = boxHeight * 7 / 8;
                }
            }
            centerY = boxY + height / 2;
            // Doubling from 0 would stay at 0, so it first jumps to 1 and then doubles: 1, 2, 4,
            // up to 128, where the shrinking starts, then caps at 240.
            if (boxRevealX == 0) {
                boxRevealX = 1;
            } else {
                boxRevealX = Math.min(240, boxRevealX <<= 1);
            }
        } else {
            centerY = boxY + height / 2;
            // Halving from 240 gives 120, 60, 30, 15, 7, 3, 1 and then 0, so the slide-in ends
            // exactly.
            if ((boxRevealX /= 2) < 0) {
                boxRevealX = 0;
            }
        }
        graphics.setColor(0);
        // The black box is centred on boxY. Its translucent shadow is an 8-pixel strip just below
        // it.
        graphics.fillRect(0, boxY - height / 2, 240, height);
        applyOverlayColor();
        graphics.fillRect(0, boxY + (height >> 1), 240, 8);
        int animIndex;
        // The portrait and title sit at the right edge, pushed out by boxRevealX. The page text
        // enters from the left by the same amount.
        Draw.drawSprite(animIndex = 32 + boxAnimIds[currentBoxIndex][boxPage], 240 + boxRevealX, centerY, 0, 0);
        String title = GameLoop.strings[218 + boxAnimIds[currentBoxIndex][boxPage]];
        // When the page's portrait matches the chosen character, the title is the player's name.
        if (animIndex - 32 == nameIndex) {
            title = playerName;
        }
        Draw.drawString(graphics, 1, title, 240 + boxRevealX - 1, centerY - 1, -1, 584, -1);
        if (!boxClosing) {
            Draw.drawParagraph(graphics, boxFrames[currentBoxIndex][boxPage], textMap, 7 - boxRevealX, boxTextY, boxFont, 1,
                    -1, Draw.fontHeights[1] - 2, 20, false);
        }
    }

    /**
     * Replaces the footer text, measures it once and restarts the scroll.
     */
    private static void setFooterText(String newText) {
        scrollOffset = 0;
        footerText = newText;
        footerTextWidth = Draw.stringWidth(1, footerText, -1);
    }

    /**
     * Draws the footer strip at the bottom. Text narrower than 200 pixels is centred. Wider text
     * scrolls left by 2 pixels per speed step and wraps after its full width: a 260-pixel text
     * goes back to offset 0 after 130 steps.
     */
    private static void drawFooter(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 320 - footerHeight, 240, footerHeight);
        if (footerTextWidth < 200) {
            Draw.drawString(graphics, 1, footerText, 120, 320 - (footerHeight >> 1), -1, 3, -1);
        } else {
            // scroll text that does not fit
            Draw.drawString(graphics, 1, footerText, 20 - scrollOffset, 320 - (footerHeight >> 1), -1, 6, -1);
            scrollOffset += GameLoop.speed << 1;
            while (scrollOffset >= footerTextWidth) {
                scrollOffset -= footerTextWidth;
            }
        }
        // Black caps 20 pixels wide at both ends are drawn over the text, so scrolled text only
        // shows between x 20 and 220.
        graphics.fillRect(0, 320 - footerHeight, 20, footerHeight);
        graphics.fillRect(220, 320 - footerHeight, 20, footerHeight);
    }

    /**
     * Sum of the best scores of the six tracks (three stages with two sides each).
     */
    static int totalBestScore() {
        int total = 0;
        for (int j = 0; j < 6; j++) {
            total += RaceView.bestScore[j];
        }
        return total;
    }

    /**
     * Counts finished missions over all six tracks, using each track's trackData length as its
     * mission count.
     */
    private static int collectedCount() {
        int collected = 0;
        for (int j = 0; j < 6; j++) {
            for (int k = 0; k < RaceView.trackData[j].length; k++) {
                if (RaceView.missionDone[j][k]) {
                    collected++;
                }
            }
        }
        return collected;
    }

    /**
     * Counts finished missions on one track, whose id is stageId * 2 + side.
     */
    static int collectedOnTrack(int stageId, int side) {
        int collected = 0;
        for (int k = 0; k < RaceView.trackData[(stageId << 1) + side].length; k++) {
            if (RaceView.missionDone[(stageId << 1) + side][k]) {
                collected++;
            }
        }
        return collected;
    }

    /**
     * Counts unfinished missions on both sides of the selected stage. It reads the length of
     * missionDone rather than trackData.
     */
    private static int missingOnMountain() {
        int missing = 0;
        for (int j = 0; j < 2; j++) {
            for (int k = 0; k < RaceView.missionDone[(selectedStage << 1) + j].length; k++) {
                if (!RaceView.missionDone[(selectedStage << 1) + j][k]) {
                    missing++;
                }
            }
        }
        return missing;
    }

    /**
     * Unlocks everything for the cheat: full rank (5), all colour variants, no trial limits, and
     * skipping of name entry. It also resets stageIndex and every unlockedFlags entry to 0.
     */
    private static void enableCheat() {
        RaceView.stageIndex = 0;
        showMenuHint = false;
        isTrial = false;
        RaceView.levelRank = 5;
        slotCount = defaultSlotCount;
        cheatEnabled = true;
        for (int i = 0; i < RaceView.unlockedFlags.length; i++) {
            RaceView.unlockedFlags[i] = 0;
        }
    }

    /**
     * Keeps the right music playing for a screen. Menu and info screens use player slot 0, and
     * stage select, boxes 21 and 22 and the score screens use slot 8. Music restarts only when the
     * needed slot is null, after stopping whatever plays. Other screens leave the music as it is.
     */
    static void ensureMusic(int screenId) {
        switch (screenId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 39:
            case 99:
                if (Manager.players[0] == null) {
                    Manager.stop();
                    Manager.play((byte) 0, true, 0);
                    return;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 21:
            case 22:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
                if (Manager.players[8] == null) {
                    Manager.stop();
                    Manager.play((byte) 8, true, 0);
                }
                break;
            default:
                break;
        }
    }
}
