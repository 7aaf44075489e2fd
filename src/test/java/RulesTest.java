/*
 * Calls the game's static rule methods directly, with fields set by hand, and compares their
 * results with fixed numbers and with the game's own data files. Before each test the game is
 * brought to its main menu, paused, and its key bits are cleared. Private helpers give each test
 * its setup: a resource file read into a string with one char per byte, a track loaded and
 * measured, a fresh rider in slot 0, one object lying in that rider's path, or a private boolean
 * rule called by reflection. Every test shares the game's static state, so each one sets the
 * fields it reads and resets the ones later tests rely on.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the game rests on: keys, text wrapping, the data files, scoring and combos,
 * collisions, unlocking. The game waits paused in its main menu meanwhile (hideNotify), so its
 * loop does not run beside these calls.
 */
public class RulesTest {

    @Before
    public void pausedInMainMenu() {
        Emu.mainMenu();
        GameCanvas.instance.hideNotify();
        // The test waits up to 3000 ms for the loop to report that it is paused; until then the
        // loop could still change fields that the test is setting.
        Emu.waitUntil("the pause", 3000, () -> GameLoop.paused);
        // Key bits left over from navigating the menus would otherwise show up in the key masks
        // the tests check.
        GameCanvas.clearKeys();
    }

    // ----- keys -----

    @Test
    public void eachKeySetsItsOwnBitUntilItIsReleased() {
        // Each pair is a key code and the bit that key sets in GameCanvas.keys; RSOFT's bit, 0x40,
        // is left out here and checked last.
        int[][] codeBits = {{Emu.UP, 0x1}, {Emu.DOWN, 0x2}, {Emu.LEFT, 0x4}, {Emu.RIGHT, 0x8}, {Emu.FIRE, 0x10},
                {Emu.LSOFT, 0x20}, {'#', 0x80}, {'*', 0x100}, {'1', 0x200}, {'2', 0x400}, {'3', 0x800},
                {'4', 0x1000}, {'7', 0x2000}, {'9', 0x4000}, {'0', 0x8000}};
        GameCanvas.instance.keyPressed(Emu.FIRE); // held through the others, as when charging a jump
        for (int[] cb : codeBits) {
            GameCanvas.instance.keyPressed(cb[0]);
            // FIRE stays held, so every mask read here is the key's own bit ORed with 0x10, for
            // example 0x200 | 0x10 = 0x210 for '1'.
            assertEquals("key " + cb[0], cb[1] | 0x10, GameCanvas.keys);
            GameCanvas.instance.keyReleased(cb[0]);
            // Releasing FIRE itself clears its bit, leaving 0; any other release leaves the held
            // FIRE bit, 0x10.
            assertEquals("key " + cb[0] + " released", cb[0] == Emu.FIRE ? 0 : 0x10, GameCanvas.keys);
            // FIRE is pressed again after every key, because the FIRE entry in the table released
            // it.
            GameCanvas.instance.keyPressed(Emu.FIRE);
        }
        GameCanvas.instance.keyReleased(Emu.FIRE);
        // Key code 10 is not in the table, so it sets no bit.
        GameCanvas.instance.keyPressed(10);
        assertEquals("an unknown key sets nothing", 0, GameCanvas.keys);
        GameCanvas.instance.keyPressed(Emu.RSOFT); // last: while paused it also resumes
        assertEquals(0x40, GameCanvas.keys);
        GameCanvas.instance.keyReleased(Emu.RSOFT);
        assertEquals(0, GameCanvas.keys);
    }

    @Test
    public void takeKeyConsumesAPressOnlyWhenAsked() {
        // 0x18 sets bit 3 (RIGHT, 0x8) and bit 4 (FIRE, 0x10); takeKey is given a bit number, so 4
        // means 1 << 4 = 0x10.
        GameCanvas.keys = 0x18;
        // With false as the second argument the press is only tested, so the very next call still
        // finds the bit set.
        assertTrue(GameCanvas.takeKey((byte) 4, false));
        assertTrue(GameCanvas.takeKey((byte) 4, true));
        assertFalse("a press counts once", GameCanvas.takeKey((byte) 4, true));
        assertEquals("other keys stay", 0x8, GameCanvas.keys);
        // Bit 0 (UP, 0x1) is not set, so nothing is taken and the mask stays 0x8.
        assertFalse(GameCanvas.takeKey((byte) 0, true));
        assertEquals(0x8, GameCanvas.keys);
    }

    // ----- screens -----

    @Test
    public void menusPaintTheWholeCanvasAndBandsSpanItsWidth() {
        // The image is filled white first, so any pixel the painting misses would still read as
        // white.
        Image image = Image.createImage(352, 416);
        Graphics g = image.getGraphics();
        int[] pixel = new int[1];
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 352, 416);
        GameScreen.paint(g); // the main menu
        // The bottom-right pixel, (351, 415), reads black only if the menu painted right up to the
        // canvas corner.
        image.getRGB(pixel, 0, 1, 351, 415, 1, 1);
        assertEquals("what an earlier screen left is painted over", 0, pixel[0] & 0xFFFFFF);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 352, 416);
        // The last column is read at row 120, which this test expects a band drawn with 100 and 40
        // to cover.
        GameScreen.drawBand(g, 100, 40);
        image.getRGB(pixel, 0, 1, 351, 120, 1, 1);
        assertEquals("the band reaches the right edge", 0, pixel[0] & 0xFFFFFF);
    }

    // ----- text -----

    @Test
    public void wrappedLinesRebuildEachTextOnItsOwnLinesAndBrokenLinesFitTheWidth() {
        // An empty string has a width of 0.
        assertEquals(0, Draw.stringWidth(1, "", 1));
        // The width of a joined string is the sum of its two pieces plus one pixel, the spacing at
        // the join.
        assertEquals(Draw.stringWidth(1, "AB", 1) + 1 + Draw.stringWidth(1, "C d", 1), Draw.stringWidth(1, "ABC d", 1));
        // These are two indexes into GameLoop.strings, wrapped together so that their lines follow
        // one another in the same slots.
        short[] texts = {352, 339};
        for (int width : new int[] {60, 100, 226, 330}) {
            // Wrapping text 353 at width 40 fills many line slots first, so the null check below
            // shows that wrapText clears stale lines past its own last line.
            Draw.wrapText(new short[] {353}, null, 40, 1, -1); // fills many slots
            // Flags 1 and 2 tag each line with its text, so lineFlags[i] - 1 picks the text that
            // line belongs to.
            byte lines = Draw.wrapText(texts, new byte[] {1, 2}, width, 1, -1);
            assertNull("slots after the last line are cleared", Draw.wrappedLines[lines]);
            String[] rebuilt = {"", ""};
            for (int i = 0; i < lines; i++) {
                String line = Draw.wrappedLines[i];
                int text = Draw.lineFlags[i] - 1;
                rebuilt[text] += line;
                // A line is the last of its text when it ends the output or the next line carries
                // another flag; only lines that end at a break must fit the width once trimmed.
                boolean last = i + 1 == lines || Draw.lineFlags[i + 1] != Draw.lineFlags[i];
                if (!last) {
                    assertTrue("line '" + line + "' wider than " + width,
                            Draw.stringWidth(1, line.trim(), -1) <= width);
                }
            }
            // Joining a text's lines gives back its exact string, so wrapping drops no characters
            // and adds none, spaces included.
            assertEquals(GameLoop.strings[352], rebuilt[0]);
            assertEquals(GameLoop.strings[339], rebuilt[1]);
        }
    }

    // ----- the data files -----

    private static String resource(String name) throws Exception {
        InputStream in = RulesTest.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        in.close();
        // ISO-8859-1 maps each byte to one char, so length() equals the file's byte count, which
        // the size check relies on.
        return new String(out.toByteArray(), "ISO-8859-1");
    }

    private static int trackLength(int track) {
        // Emu.call invokes loadTrack by reflection; the track length is then the sum of the loaded
        // segment lengths.
        Emu.call(RaceView.class, "loadTrack", new Class<?>[] {int.class}, Integer.valueOf(track));
        int length = 0;
        for (int i = 0; i < RaceView.segmentCount; i++) {
            length += RaceView.segmentLength[i];
        }
        return length;
    }

    @Test
    public void missionsAreReadAsTheFileWritesThem() throws Exception {
        // The missions are loaded by the game, and the same file is then parsed again here with
        // regular expressions so the two readings can be compared.
        RaceView.loadMissions();
        String file = resource("/missions");
        // A block header is a one-digit mission count, '*', then the track's target score; a
        // header such as 3*2500 would mean three missions and a target of 2500.
        Matcher block = Pattern.compile("(\\d)\\*(\\d+)").matcher(file);
        // A mission is '#', a type letter A to K, '$', a letter a to d, then numbers separated by
        // commas or spaces.
        Matcher mission = Pattern.compile("#([A-K])\\$([a-d])[^0-9]*([0-9][0-9, ]*)").matcher(file);
        assertEquals(6, RaceView.trackData.length);
        for (int track = 0; track < 6; track++) {
            assertTrue("block " + track, block.find());
            int count = Integer.parseInt(block.group(1));
            assertEquals(count, RaceView.trackData[track].length);
            assertEquals(count, RaceView.bestScores[track].length);
            assertEquals(count, RaceView.missionDone[track].length);
            assertEquals(Integer.parseInt(block.group(2)), RaceView.targetScore[track]);
            assertTrue(RaceView.targetScore[track] > 0);
            int length = trackLength(track);
            for (int m = 0; m < count; m++) {
                assertTrue(mission.find());
                int[] data = RaceView.trackData[track][m];
                String[] values = mission.group(3).trim().split("[, ]+");
                // Letters count up from 0, so 'C' gives type 2 and 'b' gives 1.
                assertEquals(mission.group(1).charAt(0) - 'A', data[0]);
                assertEquals(mission.group(2).charAt(0) - 'a', data[1]);
                assertEquals(values.length, data.length - 2);
                for (int v = 0; v < values.length; v++) {
                    // Only the second number is scaled by 8192, one row in track units, so 3 is
                    // stored as 24576; the other numbers are stored as written.
                    assertEquals(Integer.parseInt(values[v]) * (v == 1 ? 8192 : 1), data[v + 2]);
                }
                assertTrue("time", data[2] > 0);
                // The scaled position must lie after the track start and more than four rows (4 *
                // 8192) before its end.
                assertTrue("the challenge lies on its track", data[3] > 0 && data[3] + 4 * 8192 < length);
            }
        }
        assertFalse("nothing after the sixth block", block.find());
    }

    @Test
    public void trackFilesAreReadWholeAndHoldTheItemsTheirChallengesNeed() throws Exception {
        RaceView.loadMissions();
        // For each challenge type, this gives the object kind that counts as one of its items; -1
        // marks types that need none, and type 4 also accepts kind 10.
        int[] kindForType = {-1, -1, 11, 8, 9, 12, -1, -1, 14, -1, -1};
        for (int track = 0; track < 6; track++) {
            int length = trackLength(track);
            int n = RaceView.segmentCount, m = RaceView.objectData.length, r = RaceView.segmentZones.length;
            // A 10-byte header, 28 bytes per segment, 24 per object and 36 per zone must add up to
            // the whole file, so nothing is left unread.
            assertEquals("file size", resource("/track_" + track).length(), 10 + 28 * n + 24 * m + 36 * r);
            assertTrue(n >= 2 && m >= 1);
            // Each segment starts where the previous one ended, and every length is a whole number
            // of rows.
            for (int i = 0, start = 0; i < n; start += RaceView.segmentLength[i++]) {
                assertEquals(start, RaceView.segmentStart[i]);
                assertEquals(0, RaceView.segmentLength[i] % 8192);
            }
            assertTrue("run-out of 4 rows", RaceView.segmentLength[n - 1] >= 4 * 8192);
            int[] items = new int[RaceView.trackData[track].length];
            for (int i = 0; i < m; i++) {
                int[] o = RaceView.objectData[i];
                assertTrue("kind", o[0] >= 0 && o[0] <= 17);
                // An object sits on a whole row between the first row and the track end, and
                // objects are sorted by row.
                assertTrue("row", o[2] % 8192 == 0 && o[2] >= 8192 && o[2] <= length);
                assertTrue("in order", i == 0 || o[2] >= RaceView.objectData[i - 1][2]);
                // o[4] is the index of the challenge that owns the object; a negative value means
                // it belongs to none.
                if (o[4] >= 0) {
                    int type = RaceView.trackData[track][o[4]][0];
                    if (o[0] == kindForType[type] || type == 4 && o[0] == 10) {
                        items[o[4]]++;
                    }
                }
            }
            for (int z = 0; z < r; z++) {
                int[] zone = RaceView.segmentZones[z];
                assertTrue(zone[1] > 0 && zone[2] != 321 && zone[8] >= 0 && zone[8] <= 2);
            }
            for (int c = 0; c < items.length; c++) {
                int[] data = RaceView.trackData[track][c];
                if (kindForType[data[0]] >= 0) {
                    // Type 4 takes its needed count from data[5], type 3 needs one item, and every
                    // other counted type takes it from data[4].
                    int needed = data[0] == 4 ? data[5] : data[0] == 3 ? 1 : data[4];
                    assertTrue("track " + track + " challenge " + c + " has " + items[c] + " items", items[c] >= needed);
                }
            }
        }
    }

    // ----- scoring -----

    private static Car rider() {
        // A new Car is placed in slot 0, which the scoring and collision code treats as the
        // player's rider.
        Car rider = new Car();
        RaceView.cars[0] = rider;
        rider.start(0);
        return rider;
    }

    @Test
    public void comboTricksAddUpAndAreBankedTimesTheGrowingMultiplierUnlessTheRiderFalls() {
        rider();
        // Mission type 0 gives plain scoring, and the cleared prompts let the test see which
        // achievements the combo sets.
        RaceView.missionType = 0;
        RaceView.score = 0;
        RaceView.comboCount = 0;
        RaceView.messageDone = true;
        GameScreen.totalAttempts = 0;
        GameScreen.seenPrompts[1] = GameScreen.seenPrompts[2] = false;

        RaceView.showMessage(true, 5, true); // frontside 180
        RaceView.showMessage(true, 15, true); // front flip
        assertEquals(2, RaceView.comboCount);
        // Tricks 5 and 15 add 200 and 600 to the combo base, and the multiplier shows 13, that is
        // 1.3.
        assertEquals(200 + 600, RaceView.scoreBase);
        assertEquals(13, RaceView.multiplierDisplay);
        RaceView.endRace(true, true); // landed
        // Landing banks 800 * 13 / 10 = 1040 and resets the combo.
        assertEquals(800 * 13 / 10, RaceView.score);
        assertEquals(0, RaceView.comboCount);
        assertEquals("best combo", 2, GameScreen.totalAttempts);

        RaceView.showMessage(true, 5, true);
        assertEquals("a new combo starts from nothing", 200, RaceView.scoreBase);
        RaceView.endRace(true, false); // fell
        // A fall discards the open combo, so the score stays at 1040.
        assertEquals(1040, RaceView.score);
        // The first argument false marks a trick by a rider other than the player.
        RaceView.showMessage(false, 5, true);
        RaceView.endRace(false, true);
        assertEquals("other riders' tricks do not count", 1040, RaceView.score);

        for (int i = 0; i < 12; i++) {
            RaceView.showMessage(true, 9, true); // frontside 900
        }
        // Twelve tricks in one combo raise the multiplier to about 30, that is 3.0, within a
        // tolerance of 3.
        assertEquals(30, RaceView.multiplierDisplay, 3);
        RaceView.endRace(true, true);
        assertTrue("12 tricks in a combo", GameScreen.seenPrompts[1]);
        assertTrue("25000 points in a run", GameScreen.seenPrompts[2]);
    }

    @Test
    public void comboChallengeCountsOnlyTheTricksItAsksFor() {
        rider();
        RaceView.missionType = 1;
        // The mask limits the challenge to the grabs, so the method grab counts and the spin does
        // not.
        RaceView.trickMask = RaceView.bonusTable[3]; // the five grabs
        RaceView.speedScore = RaceView.pendingSpeedScore = 0;
        RaceView.messageDone = true;
        RaceView.showMessage(true, 0, true); // method grab
        RaceView.showMessage(true, 5, true); // a spin
        RaceView.endRace(true, true);
        assertEquals(RaceView.scoreValues[0], RaceView.speedScore);
        // The mission type is restored because the other tests read the same static field.
        RaceView.missionType = 0;
    }

    // ----- collisions -----

    /** The rider crossing a row with one object of the kind, lateral offset and owner challenge. */
    private static Car crossing(int kind, int variant, int offsetX, int owner) {
        Car rider = rider();
        // The only object lies on row 8192, with kind, variant and owner given by the parameters.
        RaceView.objectData = new int[][] {{kind, variant, 8192, 50, owner, 0, 0, 0}};
        for (int i = 0; i < 20; i++) {
            RaceView.objDistances[i] = 0;
            RaceView.objHit[i] = false;
        }
        // The object sits in slot 19 at distance 100000, and the rider moves from 99900 to 100100,
        // so it is crossed during this step.
        RaceView.objSlot = 19;
        RaceView.objIndexes[19] = 0;
        RaceView.objDistances[19] = 100000;
        RaceView.objOffsets[19] = offsetX;
        RaceView.objDepths[19] = 0;
        RaceView.objOwners[19] = (byte) owner;
        rider.prevDistance = 99900;
        rider.distance = 100100;
        rider.posX = rider.prevX = 0;
        rider.height = rider.prevAltitude = rider.groundHeight = 0;
        rider.speed = rider.targetSpeed = 1600;
        return rider;
    }

    @Test
    public void pickupsCountOnceOnlyWithinReachAndOnlyForTheirChallenge() {
        RaceView.activeMission = 0;
        RaceView.pickupCount = 0;
        // Challenge 0 is active and owns the pickup, which lies 20 to the side, so it is taken.
        Car rider = crossing(11, 0, 20, 0);
        RaceView.checkCarCollisions(rider);
        assertEquals(1, RaceView.pickupCount);
        // The same rider is checked again on the same crossing, and the already-hit object is not
        // counted twice.
        RaceView.checkCarCollisions(rider);
        assertEquals("taken once", 1, RaceView.pickupCount);
        RaceView.checkCarCollisions(crossing(11, 0, 300, 0));
        assertEquals("out of reach", 1, RaceView.pickupCount);
        RaceView.checkCarCollisions(crossing(11, 0, 0, 1));
        assertEquals("another challenge's", 1, RaceView.pickupCount);
        rider = crossing(11, 0, 0, 0);
        // A height of -200 at both ends of the step leaves the pickup uncounted, as the assert
        // expects.
        rider.height = rider.prevAltitude = -200;
        RaceView.checkCarCollisions(rider);
        assertEquals("jumped over", 1, RaceView.pickupCount);
        // The active mission is reset so that later tests see no active challenge.
        RaceView.activeMission = -1;
    }

    @Test
    public void rampsLaunchTheRiderAndObstaclesThrowHim() {
        // Kind 1 puts the rider into state 1 with upward (negative) velocity; kind 0, variant 1
        // puts him into state 5.
        Car rider = crossing(1, 0, 0, -1);
        RaceView.checkCarCollisions(rider);
        assertEquals("in the air", 1, rider.state);
        assertTrue(rider.airborne && rider.velocityY < 0);
        rider = crossing(0, 1, 0, -1);
        RaceView.checkCarCollisions(rider);
        assertEquals("fallen", 5, rider.state);
    }

    @Test
    public void theMountainSecretIsFoundOnceOutsideRaces() {
        RaceView.trackIndex = 1;
        RaceView.unlockedFlags[0] = 0;
        // Track type 2 is the race, as RaceTest shows, and there kind 15 leaves the flag unset.
        RaceView.trackType = 2;
        RaceView.checkCarCollisions(crossing(15, 0, 0, -1));
        assertEquals("not in a race", 0, RaceView.unlockedFlags[0]);
        RaceView.trackType = 0;
        RaceView.checkCarCollisions(crossing(15, 0, 0, -1));
        assertEquals(1, RaceView.unlockedFlags[0]);
        assertEquals("the secret's message", 120, GameLoop.targetState);
        // After the state is set to 3, a second crossing leaves the target state at 3, so the
        // secret's message is not shown again.
        GameLoop.setState(3);
        RaceView.checkCarCollisions(crossing(15, 0, 0, -1));
        assertEquals("found once", 3, GameLoop.targetState);
    }

    @Test
    public void aRiderOnAnObjectStaysWithinThatObjectsWidth() throws Exception {
        Car rider = rider();
        // Both zones keep their width in field 6: 20 for segment 0 and 200 for segment 1.
        RaceView.segmentZones = new int[][] {{0, 1, 0, 0, 0, 0, 20, 0, 1}, {0, 1, 0, 0, 0, 0, 200, 0, 1}};
        for (int s = 0; s < 2; s++) {
            RaceView.zoneX[s] = new int[] {321, 100, 321, 321}; // lane 0 empty
            RaceView.zoneNumber[s] = new int[] {0, 1, 0, 0};
        }
        rider.segment = 0;
        rider.nextSegment = 1;
        rider.distance = RaceView.timeHistory[0];
        rider.railType = rider.railLane = rider.railObject = 1;
        // With the object at x 100, the half-widths give 100 + (200 + 40) / 2 = 220, which is
        // above 160, and 100 + (20 + 40) / 2 = 130, which is below it.
        rider.posX = 160; // inside half of 200 + 40, outside half of 20 + 40
        // updateSegments is private, so it is called by reflection.
        java.lang.reflect.Method segments = Car.class.getDeclaredMethod("updateSegments");
        segments.setAccessible(true);
        segments.invoke(rider);
        assertEquals("still riding", 0, rider.state);
        assertFalse(rider.airborne);
    }

    // ----- unlocking -----

    private static boolean rule(String name) {
        // The named rule is a private method with no parameters that returns a Boolean; Emu.call
        // invokes it by reflection.
        return ((Boolean) Emu.call(RaceView.class, name, new Class<?>[0])).booleanValue();
    }

    @Test
    public void theNextTrackNeedsTheTargetAndTheSecondSideAlsoTheSecret() {
        // On track 0 only the target counts: one point short fails with prompt kind 0, and an
        // exact match passes.
        RaceView.unlockedFlags[0] = 0;
        RaceView.trackIndex = 0;
        RaceView.bestScore[0] = RaceView.targetScore[0] - 1;
        assertFalse(rule("canUnlockNext"));
        assertEquals("target prompt", 0, RaceView.promptKind);
        RaceView.bestScore[0] = RaceView.targetScore[0];
        assertTrue(rule("canUnlockNext"));

        // On track 1 the target is not enough: the rule also needs unlockedFlags[0], the secret,
        // and fails with prompt kind 1 until it is set.
        RaceView.trackIndex = 1;
        RaceView.bestScore[1] = RaceView.targetScore[1];
        assertFalse(rule("canUnlockNext"));
        assertEquals("secret prompt", 1, RaceView.promptKind);
        RaceView.unlockedFlags[0] = 1;
        assertTrue(rule("canUnlockNext"));
    }

    @Test
    public void aMountainIsDoneWithItsSecretAndBothTargets() {
        // Finishing the level from track 3 needs unlockedFlags[1] and both tracks 2 and 3 at their
        // targets; removing any one of these fails the rule.
        RaceView.trackIndex = 3;
        RaceView.unlockedFlags[1] = 1;
        RaceView.bestScore[2] = RaceView.targetScore[2];
        RaceView.bestScore[3] = RaceView.targetScore[3] - 1;
        assertFalse(rule("canFinishLevel"));
        RaceView.bestScore[3] = RaceView.targetScore[3];
        assertTrue(rule("canFinishLevel"));
        RaceView.unlockedFlags[1] = 0;
        assertFalse(rule("canFinishLevel"));
    }
}
