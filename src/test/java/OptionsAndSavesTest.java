/*
 * Checks that the Options screen flips sound and vibration, and that Config.save and Config.load
 * bring back both the options and the career progress. Each test reaches the main menu through
 * Emu.mainMenu and drives the game with emulated keys, or writes its static fields directly. It
 * then overwrites the live values and reads them back through a load or a restart. Config.load(n)
 * reports whether record n was found, so a false result for record 0 means no career has been
 * saved yet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Options, and progress and options saved and loaded again at the next start. */
public class OptionsAndSavesTest {

    @Test
    public void optionsToggleSoundAndVibrationAndAreSaved() {
        Emu.mainMenu(); // sound was answered "off"
        // The starting values are fixed here, so each toggle below shows up as a change from a
        // known state.
        assertFalse(Manager.enabled);
        assertTrue(GameCanvas.vibraOn);
        // Index 3 is Options in the seven-item main menu that StartTest counts (Play, Extras,
        // rider, Options, Help, About, Exit).
        Emu.pressUntil(Emu.DOWN, "Options", () -> SpriteMenu.selectedIndex == 3);
        // FIRE is pressed until state 9, the screen the Options item opens, whose three items the
        // next line counts.
        Emu.pressUntil(Emu.FIRE, 9);
        assertEquals("sound, vibration, language", 3, SpriteMenu.itemCount);
        // RIGHT toggles the selected item, sound, so sound goes from off to on.
        Emu.key(Emu.RIGHT);
        assertTrue("sound on", Manager.enabled);
        Emu.pressUntil(Emu.DOWN, "vibration", () -> SpriteMenu.selectedIndex == 1);
        // Vibration started on, so the same RIGHT press turns it off.
        Emu.key(Emu.RIGHT);
        assertFalse("vibration off", GameCanvas.vibraOn);
        Emu.pressUntil(Emu.DOWN, "language", () -> SpriteMenu.selectedIndex == 2);
        // FIRE on the language item leads to state 15, and a second FIRE returns to state 9, with
        // both toggles still as set above.
        Emu.pressUntil(Emu.FIRE, 15);
        Emu.pressUntil(Emu.FIRE, 9);
        Emu.pressUntil(Emu.RSOFT, 3); // the main menu saves the options

        // The opposite values are written into the live fields, so the asserts below pass only if
        // record 2 really restored what the main menu saved.
        Manager.enabled = false;
        GameCanvas.vibraOn = true;
        assertTrue(Config.load(2));
        assertTrue(Manager.enabled);
        assertFalse(GameCanvas.vibraOn);
    }

    @Test
    public void progressAndOptionsAreLoadedAgainAtTheNextStart() {
        Emu.mainMenu();
        assertFalse("no career saved yet", Config.load(0));
        // Each field saved in the career and options records gets a recognisable non-default
        // value.
        RaceView.stageIndex = 1;
        RaceView.bestScore[1] = 2600;
        RaceView.bestScores[1][0] = 7;
        RaceView.missionDone[2][1] = true;
        RaceView.unlockedFlags[0] = 1;
        RaceView.levelRank = 2;
        RaceView.gearLevels[3] = 1;
        GameScreen.slotCount = 3;
        GameScreen.seenPrompts[2] = true;
        GameScreen.playerName = "TESTER   ";
        GameScreen.nameIndex = 1;
        GameScreen.nameSlotIndex = 2;
        GameScreen.totalAttempts = 5;
        GameScreen.totalPoints = 900;
        RaceView.freeRideBest[2][1] = 4100;
        Manager.volume = 2;
        GameCanvas.vibraOn = false;
        RaceView.starRatings[5] = 3;
        // Records 0 to 3 are all written, so the restart below can read every one of them back.
        for (int record = 0; record < 4; record++) {
            Config.save(record);
        }
        // The fields are reset to other values, so each matching assert after the restart shows a
        // value that came from the saved records.
        RaceView.stageIndex = 0;
        RaceView.bestScore[1] = 0;
        RaceView.unlockedFlags[0] = 0;
        RaceView.levelRank = 0;
        RaceView.gearLevels[3] = 0;
        GameScreen.slotCount = 0;
        GameScreen.seenPrompts[2] = false;
        GameScreen.playerName = "OTHER    ";
        GameScreen.nameIndex = 0;
        GameScreen.nameSlotIndex = 0;
        GameScreen.totalAttempts = 0;
        GameScreen.totalPoints = 0;
        RaceView.freeRideBest[2][1] = 0;
        Manager.volume = 3;
        GameCanvas.vibraOn = true;
        RaceView.starRatings[5] = 0;

        Emu.restart(2); // the language is known now: straight to the sound question
        assertEquals(1, RaceView.stageIndex);
        assertEquals(2600, RaceView.bestScore[1]);
        assertEquals(7, RaceView.bestScores[1][0]);
        assertTrue(RaceView.missionDone[2][1]);
        // The neighbouring flag stays false, so the load set only the one mission flag that was
        // saved.
        assertFalse(RaceView.missionDone[2][0]);
        assertEquals(1, RaceView.unlockedFlags[0]);
        assertEquals(2, RaceView.levelRank);
        assertEquals(1, RaceView.gearLevels[3]);
        assertEquals(3, GameScreen.slotCount);
        assertTrue(GameScreen.seenPrompts[2]);
        assertEquals("TESTER   ", GameScreen.playerName);
        assertEquals(1, GameScreen.nameIndex);
        assertEquals(2, GameScreen.nameSlotIndex);
        assertEquals(5, GameScreen.totalAttempts);
        assertEquals(900, GameScreen.totalPoints);
        assertEquals(4100, RaceView.freeRideBest[2][1]);
        assertEquals(2, Manager.volume);
        assertFalse(GameCanvas.vibraOn);
        assertEquals(3, RaceView.starRatings[5]);

        // FIRE steps from the sound question through states 3 and 4; the next press reaches state
        // 5.
        Emu.pressUntil(Emu.FIRE, 3);
        Emu.pressUntil(Emu.FIRE, 4);
        Emu.pressUntil(Emu.FIRE, 5); // a saved career goes straight to the map
    }
}
