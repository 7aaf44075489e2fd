/*
 * Drives one running game through Emu's key presses and state waits, and sets RaceView, GameScreen
 * and Car statics directly to reach a challenge, a photo shot or a run's end without riding there.
 * All tests share that game, so each one first returns to the main menu and resets career progress
 * through newCareer or Emu.mainMenu. Fast frame rates shorten the long rides and are set back to
 * 15 afterwards. Where a test calls Car.updateMotion itself, it first pauses the run through
 * hideNotify.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The career, a run, the pause menu, pausing on hideNotify, the unlock-all code. */
public class CareerTest {

    /** Career progress back to the start; with challengesDone the first track's panels stay shut. */
    private static void newCareer(boolean challengesDone) {
        // Whatever earlier tests left, the career restarts on the first mountain with trick level
        // 0.
        Emu.mainMenu();
        RaceView.stageIndex = 0;
        RaceView.levelRank = 0;
        // True marks every challenge of the first track done, so none is offered during the run.
        for (int i = 0; i < RaceView.missionDone[0].length; i++) {
            RaceView.missionDone[0][i] = challengesDone;
        }
    }

    /** A run on the first mountain's first track. */
    private static void ride() {
        // careerRun goes through name entry and the intro only when the career menu opens state
        // 14.
        Emu.careerRun();
        assertEquals("career", 0, RaceView.trackType);
        assertEquals(0, RaceView.trackIndex);
    }

    @Test
    public void riderIsChosenAndAChallengeIsAcceptedFailedRetriedAndCompletedForItsReward() {
        newCareer(false);
        GameScreen.slotCount = 2;
        // Main-menu item 2 opens the rider screen, state 14, directly.
        Emu.pressUntil(Emu.DOWN, "Your rider", () -> SpriteMenu.selectedIndex == 2);
        Emu.pressUntil(Emu.FIRE, 14);
        // A single RIGHT must land on rider 3, whose name and, later, kind the assertions check.
        Emu.key(Emu.RIGHT);
        assertEquals(3, GameScreen.nameIndex);
        assertEquals("WIENERBOY", GameScreen.playerName);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        assertEquals("second outfit", 1, GameScreen.nameSlotIndex);
        // Row 2 of this screen is Done; FIRE then leads through the career intro, state 20, to the
        // map, state 5.
        Emu.pressUntil(Emu.DOWN, "Done", () -> Emu.field(GameScreen.class, "menuCursor") == 2);
        Emu.pressUntil(Emu.FIRE, 20); // career intro
        Emu.pressUntil(Emu.FIRE, 5);
        Emu.mapToRun();
        assertEquals("the chosen rider rides", 3, RaceView.cars[0].kind);
        assertEquals(0, RaceView.trackIndex);

        // At 60 updates a second the rider reaches the offer, state 103, within the 20-second
        // wait; 15 is the run's own rate.
        GameLoop.setFps(60); // ride to the first challenge faster
        Emu.waitFor(103, 20000);
        GameLoop.setFps(15);
        assertEquals(0, RaceView.offeredMission);
        Emu.pressUntil(Emu.FIRE, 102);
        assertEquals("accepted", 0, RaceView.activeMission);
        assertEquals("collect hearts", 2, RaceView.missionType);

        // With one tick left, the heart challenge runs out before enough hearts are picked up,
        // which leads to the failure state 104.
        RaceView.trackTimer = 1;
        Emu.waitFor(104, 5000);
        assertEquals("too few hearts", 2, RaceView.failReason);
        Emu.pressUntil(Emu.FIRE, 102); // retry is the first answer
        assertEquals(0, RaceView.activeMission);
        // Retrying reloads the timer to 18 seconds at 15 updates a second, 270 ticks; the
        // tolerance of 30 allows for ticks that run before this read.
        assertEquals(18 * 15, RaceView.trackTimer, 30);

        // Meeting the goal before the timer runs out leads to the success state 105 instead, then
        // FIRE leads to the reward, state 112.
        RaceView.pickupCount = RaceView.pickupGoal;
        RaceView.trackTimer = 1;
        Emu.waitFor(105, 5000);
        Emu.pressUntil(Emu.FIRE, 112);
        assertTrue(RaceView.missionDone[0][0]);
        assertEquals("reward b raises the trick level", 1, RaceView.levelRank);
        // After the reward, the run goes on with no challenge active.
        Emu.pressUntil(Emu.FIRE, 102);
        assertEquals(-1, RaceView.activeMission);
    }

    @Test
    public void trickScoresAndIsBankedOnLanding() {
        newCareer(true);
        ride();
        assertEquals(0, RaceView.score);
        Car rider = RaceView.cars[0];
        // Waits for state 0 on the ground with no cooldown or landing left, so the keys below
        // start a trick.
        Emu.waitUntil("riding on the snow", 5000, () -> rider.state == 0 && !rider.airborne && rider.jumpCooldown == 0
                && rider.landTimer <= 0);
        Emu.key(Emu.UP); // balance on the board
        Emu.waitUntil("balance points", 2000, () -> RaceView.scoreBase > 0);
        Emu.key(Emu.FIRE); // jump off it
        // scoreBase grows while balancing, but score only rises once the landing banks it.
        Emu.waitUntil("the landed trick banked", 5000, () -> RaceView.score > 0);
        assertTrue(GameScreen.totalAttempts >= 1);
    }

    @Test
    public void photoShotsScoreByAimOnlyTheRiderMeetsAFlagAndARailSpecialEndsInAGrind() {
        newCareer(true);
        ride();
        // Pausing stops the run, as hideNotifyPausesTheRunUntilTheRightSoftKey checks, before the
        // test moves the riders itself with updateMotion.
        GameCanvas.instance.hideNotify();
        Emu.waitUntil("the pause overlay", 3000, () -> GameLoop.paused && GameLoop.pauseFrame > 1);
        Car rider = RaceView.cars[0];
        Car other = new Car();
        // A second rider in slot 1 serves as the photo target and later as the rider that meets
        // the flag.
        other.start(1);
        RaceView.cars[1] = other;

        RaceView.activeMission = 0;
        RaceView.missionType = 9; // photo shoot: key 5 takes the other rider in the frame
        // These are horizontal offsets from reticleX; the test expects 66 to score the full 1000
        // and 5 to score the fewest points.
        int[] inside = {5, 30, 66};
        int[] scores = new int[3];
        for (int i = 0; i < 3; i++) {
            rider.state = 0;
            RaceView.targetInFrame = true;
            // Each shot starts from the same setup: rider state 0, target in frame, lockTimer 31,
            // target scale 200 and only bit 5 (key 5) set in keys, so one updateMotion takes the
            // shot.
            RaceView.lockTimer = 31;
            other.screenPosX = RaceView.reticleX + inside[i];
            other.screenPosY = RaceView.reticleY + 54;
            other.scale = 200;
            GameCanvas.keys = 1 << 5;
            rider.updateMotion();
            scores[i] = rider.shotScore;
        }
        assertEquals("centred", 1000, scores[2]);
        assertTrue("nearer the edge, fewer points", scores[0] < scores[1] && scores[1] < scores[2]);

        RaceView.activeMission = -1;
        RaceView.offeredMission = -1;
        RaceView.missionDone[0][0] = false;
        // The slot is five segments ahead in the ring of ten; flag bit 4 goes on that segment
        // only, with challenge object 0.
        int slot = (rider.segment + 5) % 10;
        RaceView.segmentVisibility[slot] |= 4; // a challenge flag under the other rider only
        RaceView.segmentObjIndex[slot] = 0;
        other.state = 0;
        other.segment = slot;
        other.nextSegment = (slot + 1) % 10;
        // The other rider stands on the flagged segment at the player's distance; its update must
        // not offer a challenge, since only the player's rider may.
        other.distance = other.prevDistance = rider.distance;
        other.updateMotion();
        // The flag is cleared and the challenge marked done again, so the later steps meet no
        // offer.
        RaceView.segmentVisibility[slot] &= ~4;
        RaceView.missionDone[0][0] = true;
        assertEquals("no challenge offered", -1, RaceView.offeredMission);
        assertEquals(102, GameLoop.targetState);

        rider.state = 8; // the rail special's last frame
        rider.trick = -1; // no grab before the rail
        rider.balance = 2048;
        rider.balanceSpeed = 1;
        rider.startAnimation(17, 0);
        // The value is one less than (length - 1) times the animation's first entry, so this
        // single updateMotion ends the rail special and brings up the grind message.
        rider.animTime = (Car.ANIMATIONS[17].length - 1) * Car.ANIMATIONS[17][0] - 1;
        RaceView.comboCount = 0;
        RaceView.messageDone = true;
        rider.updateMotion();
        assertEquals("back to the grind", GameLoop.strings[52 + 22], RaceView.messageLines[1]);
    }

    @Test
    public void pauseMenuResumesTogglesShowsTricksAndQuits() {
        newCareer(true);
        ride();
        Emu.pressUntil(Emu.RSOFT, 106);
        // RIGHT on the sound row steps the volume by one through 0 to 3, wrapping to 0, and sound
        // stays enabled only above 0.
        int sound = RaceView.idSound;
        Emu.pressUntil(Emu.DOWN, "sound", () -> SpriteMenu.selectedIndex == sound);
        int volume = SpriteMenu.itemStates[sound];
        Emu.key(Emu.RIGHT);
        assertEquals((volume + 1) % 4, Manager.volume);
        assertEquals(Manager.volume != 0, Manager.enabled);
        Emu.pressUntil(Emu.DOWN, "vibration", () -> SpriteMenu.selectedIndex == RaceView.idVibrate);
        // RIGHT on the vibration row flips the setting.
        boolean vibra = GameCanvas.vibraOn;
        Emu.key(Emu.RIGHT);
        assertEquals(!vibra, GameCanvas.vibraOn);

        Emu.pressUntil(Emu.UP, "tricks", () -> SpriteMenu.selectedIndex == RaceView.idTricks);
        // The trick list is state 113; RSOFT returns to the pause menu, state 106.
        Emu.pressUntil(Emu.FIRE, 113);
        Emu.pressUntil(Emu.RSOFT, 106);
        Emu.pressUntil(Emu.FIRE, 102); // Resume is the first item
        int distance = RaceView.cars[0].distance;
        // A growing distance shows that the resumed run moves again.
        Emu.waitUntil("the run going on", 3000, () -> RaceView.cars[0].distance > distance);

        Emu.pressUntil(Emu.RSOFT, 106);
        Emu.pressUntil(Emu.UP, "Quit", () -> SpriteMenu.selectedIndex == RaceView.idQuit);
        // Quit asks first, in state 107; RIGHT selects Yes and FIRE leaves for the main menu,
        // state 3.
        Emu.pressUntil(Emu.FIRE, 107);
        Emu.pressUntil(Emu.RIGHT, "Yes", () -> GameScreen.dialogChoice);
        Emu.pressUntil(Emu.FIRE, 3);
    }

    @Test
    public void hideNotifyPausesTheRunUntilTheRightSoftKey() {
        newCareer(true);
        ride();
        GameCanvas.instance.hideNotify();
        Emu.waitUntil("the pause overlay", 3000, () -> GameLoop.paused && GameLoop.pauseFrame > 1);
        int distance = RaceView.cars[0].distance;
        // FIRE is ignored while paused; after 300 ms the run is still paused and the rider has not
        // moved.
        Emu.key(Emu.FIRE);
        Emu.sleep(300);
        assertTrue(GameLoop.paused);
        assertEquals("the run stands still", distance, RaceView.cars[0].distance);
        Emu.key(Emu.RSOFT);
        // Only RSOFT resumes; pauseFrame drops back to 0, and a rising loopCount shows the loop
        // running again.
        Emu.waitUntil("the resume", 3000, () -> !GameLoop.paused && GameLoop.pauseFrame == 0);
        int loops = GameLoop.loopCount;
        Emu.waitUntil("the game going on", 3000, () -> GameLoop.loopCount > loops);
    }

    @Test
    public void runEndWithBothTargetsAndTheSecretUnlocksTheNextMountain() {
        newCareer(true);
        // unlockedFlags[0] set to 1 stands for the found secret, and the best scores meet both
        // targets, so the run's end at state 115 unlocks mountain 1.
        RaceView.unlockedFlags[0] = 1;
        RaceView.bestScore[0] = RaceView.targetScore[0];
        RaceView.bestScore[1] = RaceView.targetScore[1];
        ride();
        // 250 updates a second let the rider reach the track's end within the 30-second wait.
        GameLoop.setFps(250); // ride to the end of the track faster
        Emu.waitFor(115, 30000);
        GameLoop.setFps(15);
        Emu.pressUntil(Emu.FIRE, 21);
        assertEquals(1, RaceView.stageIndex);
        Emu.pressUntil(Emu.FIRE, 5);
        assertEquals("the new mountain is shown", 1, GameScreen.selectedStage);
    }

    @Test
    public void unlockAllCodeOnTheHelpPagesUnlocksEveryMountain() {
        Emu.mainMenu();
        Emu.pressUntil(Emu.DOWN, "Help", () -> SpriteMenu.selectedIndex == 4);
        Emu.pressUntil(Emu.FIRE, 10);
        // UP, DOWN, LEFT, RIGHT entered three times on the help pages is the code; it opens trick
        // level 5 and resets slotCount to its default.
        for (int i = 0; i < 3; i++) {
            Emu.key(Emu.UP);
            Emu.key(Emu.DOWN);
            Emu.key(Emu.LEFT);
            Emu.key(Emu.RIGHT);
        }
        assertTrue(GameScreen.cheatEnabled);
        assertEquals(5, RaceView.levelRank);
        assertEquals(GameScreen.defaultSlotCount, GameScreen.slotCount);
        Emu.pressUntil(Emu.RSOFT, 3);
        Emu.careerMap();
        for (int stage = 1; stage <= 2; stage++) {
            // On the map, '#' moves through the unlock screen 21 to the next mountain while one is
            // left; after mountain 2 it shows state 22 and the stage stays 2.
            Emu.pressUntil('#', 21);
            assertEquals(stage, RaceView.stageIndex);
            Emu.pressUntil(Emu.FIRE, 5);
        }
        Emu.pressUntil('#', 22); // every mountain open
        assertEquals(2, RaceView.stageIndex);
        Emu.pressUntil(Emu.FIRE, 3);
    }
}
